// Stand-in for the Fabric loader's API, with the members the mod calls; answered by the stand-in launcher.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Optional;

import net.fabricmc.loader.impl.Launcher;

public interface FabricLoader {
    static FabricLoader getInstance() {
        return Launcher.loader;
    }

    Path getConfigDir();

    Optional<ModContainer> getModContainer(String id);
}
