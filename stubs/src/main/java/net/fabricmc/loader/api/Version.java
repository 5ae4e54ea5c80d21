// Stand-in for the Fabric loader's version type, with the member the mod calls.
package net.fabricmc.loader.api;

public interface Version {
    String getFriendlyString();
}
