/*
 * Runs a borderless fullscreen mode for the game window from the client tick. onInitializeClient
 * loads the config and builds a padded title. onTick then waits through 40 startup ticks: the
 * first applies the early title and icon, and the fortieth applies the window style, maximize and
 * high-quality icon. After startup, the fullscreen option or the fullscreen key flips the shared
 * active flag. refresh then rebuilds the window through GLFW, and through Win32 as well once
 * setupWindow has stored a handle on Windows.
 */
package com.valsavik.truewindow;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.valsavik.truewindow.mixin.KeyMappingAccessor;
import com.valsavik.truewindow.mixin.WindowAccessor;

import java.io.File;
import java.lang.reflect.Field;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFW;

public class TrueWindowFabric implements ClientModInitializer {
    /**
     * True for any os.name that contains "win" in lower case, such as "Windows 11".
     */
    public static final boolean IS_WINDOWS = System.getProperty("os.name").toLowerCase().contains("win");
    public static String paddedTitle;
    /**
     * Stays null off Windows or when setupWindow was given a zero handle. Every Win32 call below
     * checks it first.
     */
    private static Pointer windowHwnd = null;
    /**
     * Holds the extended style the window had before the last switch into borderless, so that
     * leaving borderless can restore it.
     */
    private static Pointer windowedExStyle = null;
    /**
     * loadIco loads these icon handles once and reuses them on every later call.
     */
    private static Pointer hIconBig = null, hIconSmall = null;
    private static boolean active = false;
    /**
     * Stays true until the fortieth startup tick has run; isReady reports the opposite.
     */
    private static boolean firstTick = true;
    private static boolean fullscreenKeyWasDown = false;
    /**
     * Counts startup ticks. At 1 the early title and icon are applied, and at 40 startup ends.
     */
    private static int initDelay = 0;

    @Override
    public void onInitializeClient() {
        ConfigHandler.load();
        // get() throws if there is no minecraft container, whereas EarlyWindowHandler.setup falls
        // back to a fixed version.
        String mcVersion = FabricLoader.getInstance().getModContainer("minecraft").get().getMetadata().getVersion().getFriendlyString();
        String baseTitle = ConfigHandler.config.general.Window_Title.replace("%v", mcVersion);
        StringBuilder sb = new StringBuilder(baseTitle);
        for (int i = 0; i < 2500; i++) sb.append(" ");
        sb.append("Minecraft");
        paddedTitle = sb.toString();
    }

    public static boolean isReady() { return !firstTick; }
    /**
     * Stores a handle only on Windows and only when it is nonzero; a later call replaces it.
     */
    public static void setupWindow(long handle) { if (IS_WINDOWS && handle != 0L) windowHwnd = new Pointer(handle); }

    public static void onTick(Minecraft client) {
        if (client.getWindow() == null) return;
        // This check comes before startup, so no startup step runs while exclusive fullscreen is
        // on. If borderless was active, it is turned off once.
        if (isNativeExclusive(client)) {
            if (active) { active = false; refresh(); }
            return;
        }
        long handle = client.getWindow().handle();
        // Each startup tick returns early, so option and key handling begin on the tick after the
        // fortieth.
        if (firstTick) {
            initDelay++;
            if (initDelay == 1) EarlyWindowHandler.setup(handle);
            if (initDelay == 40) {
                // Clearing the fullscreen option stops the check below from turning borderless on
                // right after startup.
                if (ConfigHandler.config.general.Always_Maximized) client.options.fullscreen().set(false);
                if (IS_WINDOWS && windowHwnd != null) {
                    User32.INSTANCE.SetWindowLongA(windowHwnd, -16, 0x00CF0000); 
                    if (ConfigHandler.config.general.Always_Maximized) {
                        User32.INSTANCE.ShowWindow(windowHwnd, 9); 
                        User32.INSTANCE.ShowWindow(windowHwnd, 3); 
                    }
                    if (ConfigHandler.config.high_quality_icon.Enable_High_Quality_Icon) {
                        File icoFile = new File(ConfigHandler.CONFIG_DIR.toFile(), ConfigHandler.config.high_quality_icon.High_Quality_Icon_Filename);
                        if (icoFile.exists()) loadIco(icoFile.getAbsolutePath());
                    }
                    User32.INSTANCE.SetWindowPos(windowHwnd, null, 0, 0, 0, 0, 0x0063);
                } else if (ConfigHandler.config.general.Always_Maximized) {
                    GLFW.glfwMaximizeWindow(handle);
                }
                firstTick = false;
            }
            return;
        }
        // This option only turns borderless on. Turning it off happens through the key below.
        if (client.options.fullscreen().get() && !active) { active = true; refresh(); }
        // Key codes at or below zero are never polled, so a mapping without a usable code never
        // toggles.
        int keyCode = ((KeyMappingAccessor) client.options.keyFullscreen).getKey().getValue();
        if (keyCode > 0) {
            boolean isKeyDown = GLFW.glfwGetKey(handle, keyCode) == GLFW.GLFW_PRESS;
            // Toggles on the press edge only, so holding the key flips the mode once.
            // Leaving also clears the fullscreen option, so that the check above does not switch
            // borderless straight back on.
            if (isKeyDown && !fullscreenKeyWasDown) { active = !active; if (!active) client.options.fullscreen().set(false); refresh(); }
            fullscreenKeyWasDown = isKeyDown;
        }
    }

    public static boolean isActive() { return active && isReady(); }

    /**
     * Applies the current value of active to the window. It then resizes the game's framebuffer
     * and GUI and reapplies the title and icons.
     */
    private static void refresh() {
        Minecraft client = Minecraft.getInstance();
        if (client.getWindow() == null) return;
        long handle = client.getWindow().handle();
        // GLFW auto-iconify is off while borderless, so the window does not minimize when it loses
        // focus.
        GLFW.glfwSetWindowAttrib(handle, GLFW.GLFW_AUTO_ICONIFY, active ? GLFW.GLFW_FALSE : GLFW.GLFW_TRUE);
        if (active) {
            GLFW.glfwSetWindowAttrib(handle, GLFW.GLFW_DECORATED, GLFW.GLFW_FALSE);
            if (IS_WINDOWS && windowHwnd != null) {
                User32.INSTANCE.SetWindowLongPtrA(windowHwnd, -16, new Pointer(0x16020000L));
                // SetWindowLongPtrA returns the previous extended style, which is kept for the
                // restore on exit.
                windowedExStyle = User32.INSTANCE.SetWindowLongPtrA(windowHwnd, -20, new Pointer(0x020C0010L));
                Pointer hMon = User32.INSTANCE.MonitorFromWindow(windowHwnd, 2);
                User32.MONITORINFO info = new User32.MONITORINFO();
                if (User32.INSTANCE.GetMonitorInfoA(hMon, info)) {
                    // The window covers the whole monitor rectangle, and GLFW is given the same
                    // size. For example, left 1920, right 3840, top 0 and bottom 1080 give a
                    // 1920x1080 window at (1920, 0).
                    int w = info.rcMonitor.right - info.rcMonitor.left;
                    int h = info.rcMonitor.bottom - info.rcMonitor.top;
                    User32.INSTANCE.SetWindowPos(windowHwnd, new Pointer(-2), info.rcMonitor.left, info.rcMonitor.top, w, h, 0x4060);
                    GLFW.glfwSetWindowSize(handle, w, h);
                }
            }
        } else {
            GLFW.glfwSetWindowAttrib(handle, GLFW.GLFW_DECORATED, GLFW.GLFW_TRUE);
            // Passing a zero monitor puts GLFW back into windowed mode.
            GLFW.glfwSetWindowMonitor(handle, 0L, 0, 0, 0, 0, GLFW.GLFW_DONT_CARE);
            if (IS_WINDOWS && windowHwnd != null) {
                User32.INSTANCE.SetWindowLongPtrA(windowHwnd, -16, new Pointer(0x10CF0000));
                User32.INSTANCE.SetWindowLongPtrA(windowHwnd, -20, windowedExStyle);
                if (ConfigHandler.config.general.Always_Maximized) {
                    User32.INSTANCE.ShowWindow(windowHwnd, 3);
                } else {
                    Pointer hMon = User32.INSTANCE.MonitorFromWindow(windowHwnd, 2);
                    User32.MONITORINFO info = new User32.MONITORINFO();
                    if (User32.INSTANCE.GetMonitorInfoA(hMon, info)) {
                        int winW = 854, winH = 480;
                        // Centres an 854x480 window in the monitor's work area. For a work area of
                        // 0..1920 by 0..1040 this gives x = (1920 - 854) / 2 = 533 and y = (1040 -
                        // 480) / 2 = 280.
                        int x = info.rcWork.left + ((info.rcWork.right - info.rcWork.left) - winW) / 2;
                        int y = info.rcWork.top + ((info.rcWork.bottom - info.rcWork.top) - winH) / 2;
                        User32.INSTANCE.SetWindowPos(windowHwnd, new Pointer(0), x, y, winW, winH, 0x0060);
                        GLFW.glfwSetWindowSize(handle, winW, winH);
                        User32.INSTANCE.ShowWindow(windowHwnd, 1); 
                    }
                }
            } else if (ConfigHandler.config.general.Always_Maximized) GLFW.glfwMaximizeWindow(handle);
            else GLFW.glfwRestoreWindow(handle);
        }
        // Handles the window events caused by the changes above before the sizes are set and the
        // game is resized.
        GLFW.glfwPollEvents();
        if (!active) {
            int winW = 854, winH = 480;
            // Only the Windows path above sets the window to 854x480; otherwise the window keeps
            // its own size.
            if (ConfigHandler.config.general.Always_Maximized || windowHwnd == null) {
                winW = client.getWindow().getScreenWidth();
                winH = client.getWindow().getScreenHeight();
            }
            WindowAccessor acc = (WindowAccessor) client.getWindow();
            acc.setFramebufferWidth(winW);
            acc.setFramebufferHeight(winH);
        }
        // If framebufferSizeChanged throws, even because it is missing at run time,
        // onResolutionChanged is called by reflection instead. Any failure there is ignored.
        try { client.framebufferSizeChanged(); } catch (Throwable t) {
            try { client.getClass().getMethod("onResolutionChanged").invoke(client); } catch (Exception e) {}
        }
        client.resizeGui();
        // Reapplies the padded title and, unless loadIcons skips it for the ICO path, the PNG
        // icon.
        EarlyWindowHandler.setup(handle); 
        // The ICO is sent again after each switch, but only when its file exists.
        if (IS_WINDOWS && windowHwnd != null && ConfigHandler.config.high_quality_icon.Enable_High_Quality_Icon) {
            File icoFile = new File(ConfigHandler.CONFIG_DIR.toFile(), ConfigHandler.config.high_quality_icon.High_Quality_Icon_Filename);
            if (icoFile.exists()) {
                loadIco(icoFile.getAbsolutePath());
                User32.INSTANCE.SetWindowPos(windowHwnd, null, 0, 0, 0, 0, 0x0063);
            }
        }
    }

    public static boolean isNativeExclusive(Minecraft client) {
        if (client.getWindow() == null) return false;
        // Checks the window's own exclusive fullscreen flag first, then the video option
        try {
            // Reads a field named exclusiveFullscreen by reflection. Any failure, including a
            // missing field, falls through to the video option, and a failure there gives false.
            Field f = client.getWindow().getClass().getDeclaredField("exclusiveFullscreen");
            f.setAccessible(true);
            if (f.getBoolean(client.getWindow())) return true;
        } catch (Exception e) {}
        try { return client.options.exclusiveFullscreen().get(); } catch (Exception e) { return false; }
    }

    private static void loadIco(String path) {
        // Loads the ICO at 256 and 16 pixels once, and reuses the handles after that. The small
        // handle may be null and is sent as is.
        if (hIconBig == null) hIconBig = User32.INSTANCE.LoadImageA(null, path, 1, 256, 256, 0x0030);
        if (hIconSmall == null) hIconSmall = User32.INSTANCE.LoadImageA(null, path, 1, 16, 16, 0x0030);
        // Sets the icon both on the window, by message, and on its window class. The class call
        // uses the pointer-sized entry point in a 64-bit process and the 32-bit one otherwise, and
        // any error it throws is ignored.
        if (hIconBig != null && windowHwnd != null) {
            User32.INSTANCE.SendMessageA(windowHwnd, 0x0080, 1, hIconBig);
            User32.INSTANCE.SendMessageA(windowHwnd, 0x0080, 0, hIconSmall);
            try {
                if (Native.POINTER_SIZE == 8) User32.INSTANCE.SetClassLongPtrA(windowHwnd, -14, hIconBig);
                else User32.INSTANCE.SetClassLongA(windowHwnd, -14, hIconBig);
            } catch (Throwable e) {}
        }
    }
}
