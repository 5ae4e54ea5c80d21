/*
 * Forge entry point that, on Windows only, picks one of two window handlers at pre-init based on
 * the Java specification major version and registers it on the event bus.
 */
package com.valsavik.truewindow;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.event.FMLPreInitializationEvent;

@Mod(modid = "truewindow", name = "True Window", clientSideOnly = true, acceptableRemoteVersions = "*")
public class TrueWindowLauncher {
    public static final boolean IS_WINDOWS = System.getProperty("os.name").toLowerCase().contains("win");
    /**
     * Takes the part before the first dot, so "1.8" gives 1 and "17" gives 17. Only 17 and later
     * count as modern, and a missing property defaults to 1.8.
     */
    public static final boolean IS_MODERN = Double.parseDouble(System.getProperty("java.specification.version", "1.8").split("\\.")[0]) >= 17;

    @Mod.EventHandler
    public void preInit(FMLPreInitializationEvent event) {
        // On other systems no handler is registered at all.
        if (!IS_WINDOWS) return;

        if (IS_MODERN) {
            MinecraftForge.EVENT_BUS.register(new TrueWindowClean(event));
        } else {
            MinecraftForge.EVENT_BUS.register(new TrueWindow(event));
        }
    }
}
