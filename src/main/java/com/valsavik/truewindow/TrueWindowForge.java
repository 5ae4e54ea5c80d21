/*
 * Manages the game window's look from a per-tick hook and a toggle. onTick counts ticks during
 * startup. On the first tick it runs EarlyWindowHandler.setup. On the fortieth it gets the native
 * Win32 handle, applies a configured .ico file and maximizes, and after that it only resets one
 * client option. toggleBorderless flips a shared flag, and refresh then strips or restores the
 * window frame, using User32 calls when a Win32 handle exists and GLFW otherwise. The static
 * fields are shared by all methods, so refresh depends on tick 40 having set windowHwnd.
 */
package com.valsavik.truewindow;

import com.sun.jna.Pointer;

import java.io.File;

import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.IExtensionPoint;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWNativeWin32;
import org.lwjgl.glfw.GLFWVidMode;

@Mod("truewindow")
public class TrueWindowForge {
    /**
     * Computed once at class load by a lowercase substring test on os.name, so both "Windows 10"
     * and "windows" match.
     */
    public static final boolean IS_WINDOWS = System.getProperty("os.name").toLowerCase().contains("win");
    /**
     * Stays null until tick 40 on Windows, and while it is null refresh takes the GLFW branch even
     * on Windows.
     */
    private static Pointer windowHwnd = null;
    /**
     * Kept across calls, so each icon size is read from disk at most once after it loads
     * successfully.
     */
    private static Pointer hIconBig = null, hIconSmall = null;
    private static boolean active = false;
    /**
     * Only tick 40 clears it, and both isReady and the early return in onTick read it.
     */
    private static boolean firstTick = true;
    private static int initDelay = 0;

    /**
     * A relative path, so it resolves against the process working directory.
     */
    private static final File SAFE_CONFIG_DIR = new File("config/truewindow");

    public TrueWindowForge() {
        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, ConfigHandler.SPEC, "truewindow/truewindow.toml");
        // The version predicate returns true for every input, so no remote value is ever rejected.
        ModLoadingContext.get().registerExtensionPoint(IExtensionPoint.DisplayTest.class, () -> new IExtensionPoint.DisplayTest(() -> "OHNOES\ud83d\ude31\ud83d\ude31\ud83d\ude31\ud83d\ude31\ud83d\ude31\ud83d\ude31\ud83d\ude31\ud83d\ude31\ud83d\ude31\ud83d\ude31\ud83d\ude31\ud83d\ude31\ud83d\ude31\ud83d\ude31\ud83d\ude31\ud83d\ude31\ud83d\ude31", (v, n) -> true));
    }

    public static void onTick(Minecraft client) {
        // Once setup is done, every tick sets f_91066_.m_231829_() back to false whenever
        // m_231551_ reports it true.
        if (!firstTick) {
            if (client.f_91066_.m_231829_().m_231551_()) {
                client.f_91066_.m_231829_().m_231514_(false);
            }
            return;
        }

        // The counter advances only while firstTick is true, so it stops at 40. Tick 1 runs early
        // setup, ticks 2 to 39 do nothing, and tick 40 finishes setup.
        initDelay++;
        long handle = client.m_91268_().m_85439_();

        // Frame 1: early window setup
        if (initDelay == 1) {
            EarlyWindowHandler.setup(handle);
        }

        // Frame 40: icon and maximization
        if (initDelay == 40) {
            if (IS_WINDOWS) {
                windowHwnd = Pointer.createConstant(GLFWNativeWin32.glfwGetWin32Window(handle));
                if (windowHwnd != null) {
                    if (ConfigHandler.CLIENT.high_quality_icon.enableHighQuality.get()) {
                        // The configured name is resolved under config/truewindow, and if no such
                        // file exists the icon step is silently skipped.
                        File icoFile = new File(SAFE_CONFIG_DIR, ConfigHandler.CLIENT.high_quality_icon.filename.get());
                        if (icoFile.exists()) loadIco(icoFile.getAbsolutePath());
                    }

                    if (ConfigHandler.CLIENT.general.alwaysMaximized.get()) {
                        User32.INSTANCE.ShowWindow(windowHwnd, 3); // Maximize
                        User32.INSTANCE.SetWindowPos(windowHwnd, null, 0, 0, 0, 0, 99);
                    }
                }
            } else {
                if (ConfigHandler.CLIENT.general.alwaysMaximized.get()) {
                    GLFW.glfwMaximizeWindow(handle);
                }
            }
            // Set on every platform and whatever the config says, so the startup work never runs
            // twice.
            firstTick = false;
        }
    }

    public static void toggleBorderless() {
        // Each call inverts the mode, so two calls in a row restore the starting state.
        active = !active;
        refresh();
    }

    private static void refresh() {
        Minecraft mc = Minecraft.m_91087_();
        long handle = mc.m_91268_().m_85439_();
        if (active) {
            if (IS_WINDOWS && windowHwnd != null) {
                // For example, a style of 0x16CF0000 becomes 0x160F0000 after the first mask and
                // 0x160B0000 after the second. The restore branch ORs the same two bits back in.
                int style = User32.INSTANCE.GetWindowLongA(windowHwnd, -16);
                style &= ~0x00C00000; // WS_CAPTION (Title + Border)
                style &= ~0x00040000; // WS_SIZEBOX (Resize edges)
                User32.INSTANCE.SetWindowLongA(windowHwnd, -16, style);
                Pointer hMon = User32.INSTANCE.MonitorFromWindow(windowHwnd, 2);
                User32.MONITORINFO info = new User32.MONITORINFO();
                if (User32.INSTANCE.GetMonitorInfoA(hMon, info)) {
                    // Width and height come from the monitor rectangle's edges. For example, left
                    // -1920 and right 0 give a width of 1920, so a monitor to the left of the
                    // primary one is still covered exactly.
                    User32.INSTANCE.SetWindowPos(windowHwnd, null, info.rcMonitor.left, info.rcMonitor.top,
                            info.rcMonitor.right - info.rcMonitor.left, info.rcMonitor.bottom - info.rcMonitor.top, 0x0060);
                }
            } else {
                GLFW.glfwSetWindowAttrib(handle, GLFW.GLFW_DECORATED, GLFW.GLFW_FALSE);
                long monitor = GLFW.glfwGetPrimaryMonitor();
                GLFWVidMode mode = GLFW.glfwGetVideoMode(monitor);
                // Without a video mode the decoration is still removed, but the window keeps its
                // position and size.
                if (mode != null) {
                    int[] x = new int[1], y = new int[1];
                    GLFW.glfwGetMonitorPos(monitor, x, y);
                    GLFW.glfwSetWindowPos(handle, x[0], y[0]);
                    GLFW.glfwSetWindowSize(handle, mode.width(), mode.height());
                }
            }
        } else {
            if (IS_WINDOWS && windowHwnd != null) {
                int style = User32.INSTANCE.GetWindowLongA(windowHwnd, -16);
                style |= 0x00C00000; // WS_CAPTION (Title + Border)
                style |= 0x00040000; // WS_SIZEBOX (Resize edges)
                User32.INSTANCE.SetWindowLongA(windowHwnd, -16, style);
                // The window is maximized again only when alwaysMaximized is set, and otherwise it
                // keeps its current rectangle.
                if (ConfigHandler.CLIENT.general.alwaysMaximized.get()) {
                    User32.INSTANCE.ShowWindow(windowHwnd, 3);
                }
                User32.INSTANCE.SetWindowPos(windowHwnd, null, 0, 0, 0, 0, 99);
            } else {
                GLFW.glfwSetWindowAttrib(handle, GLFW.GLFW_DECORATED, GLFW.GLFW_TRUE);
                if (ConfigHandler.CLIENT.general.alwaysMaximized.get()) {
                    GLFW.glfwMaximizeWindow(handle);
                }
            }
        }

        GLFW.glfwPollEvents();
        mc.m_5741_();
        EarlyWindowHandler.setup(handle);
        // The icon is re-sent after every toggle when the option is enabled, and the cached
        // handles avoid reading the file again.
        if (IS_WINDOWS && windowHwnd != null && ConfigHandler.CLIENT.high_quality_icon.enableHighQuality.get()) {
            File icoFile = new File(SAFE_CONFIG_DIR, ConfigHandler.CLIENT.high_quality_icon.filename.get());
            if (icoFile.exists()) loadIco(icoFile.getAbsolutePath());
        }
    }

    private static void loadIco(String path) {
        try {
            // Type 1 with 0x10 loads an icon from a file, once; a null result only skips that size.
            if (hIconBig == null) hIconBig = User32.INSTANCE.LoadImageA(null, path, 1, 256, 256, 0x00000010);
            if (hIconSmall == null) hIconSmall = User32.INSTANCE.LoadImageA(null, path, 1, 16, 16, 0x00000010);
            // A handle whose load failed stays null, so the next call tries to load it again.
            if (hIconBig != null) {
                User32.INSTANCE.SendMessageA(windowHwnd, 0x0080, 1, hIconBig); // ICON_BIG
                try {
                    // If this call throws, SetClassLongA is tried with the same arguments, and any
                    // failure there is ignored.
                    User32.INSTANCE.SetClassLongPtrA(windowHwnd, -14, hIconBig);
                } catch (Throwable t) {
                    try {
                        User32.INSTANCE.SetClassLongA(windowHwnd, -14, hIconBig);
                    } catch (Throwable ignored) {
                    }
                }
            }
            if (hIconSmall != null) {
                User32.INSTANCE.SendMessageA(windowHwnd, 0x0080, 0, hIconSmall); // ICON_SMALL
            }
            User32.INSTANCE.SetWindowPos(windowHwnd, null, 0, 0, 0, 0, 99);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Becomes true once tick 40 has run and stays true from then on.
     */
    public static boolean isReady() {
        return !firstTick;
    }
}
