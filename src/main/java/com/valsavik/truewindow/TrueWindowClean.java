/*
 * Turns the game window on Windows into a borderless, monitor-sized window and back, driven from
 * the client tick handler. The constructor builds a padded title and may set an early PNG icon
 * through the display API. onTick waits 15 end-of-tick events, finds the native window handle by
 * reflection over GLFW, and applies a fixed window style, the title and an optional .ico icon.
 * Only after that does it react to the game's fullscreen key. Each new press flips the active
 * flag, and refresh then switches style, position and size through the JNA user32 binding, keeping
 * the pre-switch bounds and extended style in static fields for the way back.
 */
package com.valsavik.truewindow;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.win32.StdCallLibrary;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.common.event.FMLPreInitializationEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.input.Keyboard;
import org.lwjgl.opengl.Display;

public class TrueWindowClean {

    // При загрузке мода заряжаем конфигурацию
    public TrueWindowClean(FMLPreInitializationEvent event) {
        // ConfigHandler must be initialised first, because the title below and every later tick
        // read its fields.
        ConfigHandler.init(event.getModConfigurationDirectory());

        StringBuilder sb = new StringBuilder(ConfigHandler.windowTitle);
        // The title is the configured text, then 2500 spaces, then "Minecraft". The same string is
        // written to the native window on the first handled tick and after every refresh.
        for (int j = 0; j < 2500; j++) {
            sb.append(" ");
        }
        sb.append("Minecraft");
        paddedTitle = sb.toString();

        // The early PNG icon is set only when the display already exists; otherwise only loadIco
        // can set an icon, if it is enabled.
        if (Display.isCreated()) {
            Display.setTitle(paddedTitle);
            loadEarlyPNG(new File(event.getModConfigurationDirectory(), "truewindow"));
        }
    }

    /**
     * False until onTick has found the native handle and finished setup, whatever the config says.
     */
    public static boolean isReady() {
        return !firstTick && ConfigHandler.enableBorderless;
    }

    private static final Logger LOGGER = LogManager.getLogger("TrueWindow");
    private static Pointer windowHwnd = null;
    private static Pointer cachedHIcon = null;
    /**
     * Extended style returned by SetWindowLongPtrA when entering borderless, written back when
     * leaving; null until the first entry.
     */
    private static Pointer windowedExStyle = null;

    private static boolean active = false;
    private static boolean firstTick = true;
    /**
     * Counts end-phase ticks before the first handle lookup; cooldown counts ticks until another
     * toggle is allowed.
     */
    private static int initDelay = 0;
    private static int cooldown = 0;
    /**
     * Key state from the previous tick, used to act only on a new press.
     */
    private static boolean fullscreenKeyWasDown = false;

    private static String paddedTitle;
    /**
     * Recorded on entering borderless while not maximized. Until then a non-maximized restore goes
     * to 854x480 at 0,0.
     */
    private static int[] windowedBounds = {0, 0, 854, 480};
    /**
     * Captured on entering borderless; when leaving, true (or alwaysMaximized) makes the restore
     * maximize instead of using windowedBounds.
     */
    private static boolean wasMaximized = true;

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !Display.isCreated()) return;
        Minecraft mc = Minecraft.func_71410_x();
        if (mc == null || mc.field_71474_y == null) return;

        if (firstTick) {
            // After 15 ticks the lookup runs; if it returns null, initDelay keeps growing past 15
            // and the lookup is retried on every tick until a handle appears.
            if (++initDelay < 15) return;
            windowHwnd = getHwnd();
            if (windowHwnd != null) {
                LOGGER.info("[TrueWindow] Window handle found: " + windowHwnd.toString());
                User32.INSTANCE.SetWindowTextA(windowHwnd, paddedTitle);

                // Replaces the window style with a fixed value, the same one refresh writes back
                // when leaving borderless.
                long style = 0x10CF0000L;
                User32.INSTANCE.SetWindowLongPtrA(windowHwnd, -16, new Pointer(style));

                if (ConfigHandler.alwaysMaximized) {
                    User32.INSTANCE.ShowWindow(windowHwnd, 3);
                }
                if (ConfigHandler.enableHQIcon) {
                    loadIco(mc);
                }

                // Zero position and size with the no-move and no-size flags make this call only
                // apply the frame change, so the new style takes effect.
                User32.INSTANCE.SetWindowPos(windowHwnd, null, 0, 0, 0, 0,
                        WindowPosFlags.SWP_NOMOVE | WindowPosFlags.SWP_NOSIZE | WindowPosFlags.SWP_FRAMECHANGED | WindowPosFlags.SWP_SHOWWINDOW);
                // Cleared only on success, so setup runs exactly once per found handle.
                firstTick = false;
            }
            return;
        }

        if (cooldown > 0) cooldown--;

        if (ConfigHandler.enableBorderless) {
            // Only positive key codes are polled through Keyboard; for any other code the toggle
            // and the edge state stay untouched.
            int keyCode = mc.field_71474_y.field_152395_am.func_151463_i();
            if (keyCode > 0) {
                boolean isKeyDown = Keyboard.isKeyDown(keyCode);
                // Toggles only on the rising edge and when the 10-tick cooldown has run out.
                // Holding the key flips once, and two presses 5 ticks apart also toggle only once.
                if (isKeyDown && !fullscreenKeyWasDown && cooldown == 0) {
                    active = !active;
                    cooldown = 10;
                    refresh(mc);
                }
                fullscreenKeyWasDown = isKeyDown;
            }
        } else {
            // The key state is still tracked while borderless is off, so a key already held when
            // it becomes enabled is not taken as a new press.
            int keyCode = mc.field_71474_y.field_152395_am.func_151463_i();
            fullscreenKeyWasDown = keyCode > 0 && Keyboard.isKeyDown(keyCode);
        }
    }

    /**
     * Reads the GLFW window handle from the lwjglx Display class by reflection, or returns 0 when
     * the class, the method or the call fails.
     */
    private long getGlfwHandle() {
        try {
            Class<?> displayClass = Class.forName("org.lwjglx.opengl.Display");
            return (long) displayClass.getMethod("getWindow").invoke(null);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Reflective failures are swallowed, so attribute changes are best effort.
     */
    private void setGlfwAttrib(long handle, int attrib, int value) {
        try {
            Class<?> glfwClass = Class.forName("org.lwjgl.glfw.GLFW");
            Method m = glfwClass.getDeclaredMethod("glfwSetWindowAttrib", long.class, int.class, int.class);
            m.invoke(null, handle, attrib, value);
        } catch (Exception ignored) {}
    }

    /**
     * Same best-effort reflection as setGlfwAttrib, for the GLFW window size.
     */
    private void setGlfwSize(long handle, int w, int h) {
        try {
            Class<?> glfwClass = Class.forName("org.lwjgl.glfw.GLFW");
            Method m = glfwClass.getDeclaredMethod("glfwSetWindowSize", long.class, int.class, int.class);
            m.invoke(null, handle, w, h);
        } catch (Exception ignored) {}
    }

    private static boolean fullscreenState = false;

    public static void setFullscreenInternal(boolean value) {
        fullscreenState = value;
    }

    public static boolean getFullscreenInternal() {
        return fullscreenState;
    }

    private void refresh(Minecraft mc) {
        // Applies the state in active and does nothing until onTick has found the handle. Both
        // branches end by resetting the title and the icon.
        if (windowHwnd == null) return;
        long glfwHandle = getGlfwHandle();

        if (active) {
            // Bounds are recorded only when the window is not maximized. A window spanning 100,50
            // to 954,530 gives {100, 50, 854, 480}, while a maximized window leaves the previous
            // bounds in place.
            wasMaximized = User32.INSTANCE.IsZoomed(windowHwnd);
            User32.RECT r = new User32.RECT();
            if (!wasMaximized && User32.INSTANCE.GetWindowRect(windowHwnd, r)) windowedBounds = new int[]{r.left, r.top, r.right - r.left, r.bottom - r.top};
            // Two GLFW attributes are cleared before the Win32 changes; this is best effort when
            // no GLFW handle is found.
            setGlfwAttrib(glfwHandle, 0x00020005, 0);
            setGlfwAttrib(glfwHandle, 0x00020006, 0);

            User32.MONITORINFO info = new User32.MONITORINFO();
            // Size comes from the full monitor rectangle, not the work area: left -1920 and right
            // 0 gives a width of 1920. If GetMonitorInfoA fails, the style and size stay as they
            // were even though active is already true.
            if (User32.INSTANCE.GetMonitorInfoA(User32.INSTANCE.MonitorFromWindow(windowHwnd, 2), info)) {
                int w = info.rcMonitor.right - info.rcMonitor.left;
                int h = info.rcMonitor.bottom - info.rcMonitor.top;

                long style = 0x16020000L;
                long exStyle = 0x020C0010L;

                User32.INSTANCE.SetWindowLongPtrA(windowHwnd, -16, new Pointer(style));
                // The previous extended style is kept so that leaving borderless can put it back.
                windowedExStyle = User32.INSTANCE.SetWindowLongPtrA(windowHwnd, -20, new Pointer(exStyle));

                // The async flag lets the call return without waiting for the window's thread.
                User32.INSTANCE.SetWindowPos(windowHwnd, new Pointer(-2),
                        info.rcMonitor.left, info.rcMonitor.top, w, h,
                        WindowPosFlags.SWP_FRAMECHANGED | WindowPosFlags.SWP_SHOWWINDOW | WindowPosFlags.SWP_ASYNCWINDOWPOS);

                // GLFW and the game both receive the new size, so rendering matches the window.
                setGlfwSize(glfwHandle, w, h);
                mc.func_71370_a(w, h);
            }
        } else {
            // Restores one of the two attributes cleared on entry and, by reflection, detaches the
            // window from any monitor at 854x480; failures are ignored.
            setGlfwAttrib(glfwHandle, 0x00020005, 1);
            try {
                // Выпиливаем нативный фуллскрин при возврате в окно
                Class<?> glfw = Class.forName("org.lwjgl.glfw.GLFW");
                Method setMonitor = glfw.getDeclaredMethod("glfwSetWindowMonitor", long.class, long.class, int.class, int.class, int.class, int.class, int.class);
                setMonitor.invoke(null, glfwHandle, 0L, 0, 0, 854, 480, -1);
            } catch (Exception ignored) {}

            long style = 0x10CF0000L;
            User32.INSTANCE.SetWindowLongPtrA(windowHwnd, -16, new Pointer(style));
            // Relies on borderless having been entered first, which holds because active starts
            // false and every toggle alternates.
            User32.INSTANCE.SetWindowLongPtrA(windowHwnd, -20, windowedExStyle);

            // A window meant to end maximized gets two ShowWindow calls; otherwise windowedBounds
            // is applied directly.
            if (ConfigHandler.alwaysMaximized || wasMaximized) {
                User32.INSTANCE.ShowWindow(windowHwnd, 9);
                User32.INSTANCE.ShowWindow(windowHwnd, 3);
            } else {
                User32.INSTANCE.SetWindowPos(windowHwnd, new Pointer(0),
                        windowedBounds[0], windowedBounds[1], windowedBounds[2], windowedBounds[3],
                        WindowPosFlags.SWP_FRAMECHANGED | WindowPosFlags.SWP_SHOWWINDOW);
            }
            mc.func_71370_a(Display.getWidth(), Display.getHeight());
        }
        // Title and icon are written again after the style changes.
        User32.INSTANCE.SetWindowTextA(windowHwnd, paddedTitle);
        if (ConfigHandler.enableHQIcon) {
            loadIco(mc);
        }
    }

    private void loadIco(Minecraft mc) {
        // The path is resolved under config/truewindow in the game directory; nothing happens if
        // the file is missing.
        File file = new File(mc.field_71412_D, "config/truewindow/" + ConfigHandler.hqIconName);
        if (!file.exists()) return;

        // The icon handle is loaded once and cached. A failed load leaves it null, so it is
        // retried on the next call.
        if (cachedHIcon == null) {
            cachedHIcon = User32.INSTANCE.LoadImageA(null, file.getAbsolutePath(), 1, 0, 0, 0x00000010 | 0x00000040);
        }
        if (cachedHIcon != null) {
            // The same handle is sent for both window icon slots and stored on the window class,
            // then a frame change forces a redraw.
            User32.INSTANCE.SendMessageA(windowHwnd, 0x0080, 1, cachedHIcon);
            User32.INSTANCE.SendMessageA(windowHwnd, 0x0080, 0, cachedHIcon);
            User32.INSTANCE.SetClassLongPtrA(windowHwnd, -14, cachedHIcon);
            User32.INSTANCE.SetClassLongPtrA(windowHwnd, -34, cachedHIcon);
            User32.INSTANCE.SetWindowPos(windowHwnd, null, 0, 0, 0, 0, WindowPosFlags.SWP_NOMOVE | WindowPosFlags.SWP_NOSIZE | WindowPosFlags.SWP_FRAMECHANGED | WindowPosFlags.SWP_SHOWWINDOW);
        }
    }

    private void loadEarlyPNG(File modFolder) {
        if (!Display.isCreated()) return;
        File iconFile = new File(modFolder, ConfigHandler.earlyIconName);
        if (!iconFile.exists()) return;

        try (InputStream is = new FileInputStream(iconFile)) {
            BufferedImage image = ImageIO.read(is);
            // Both sizes, 16 and 32 pixels, are scaled from one source image; any exception is
            // printed and the icon is left unchanged.
            Display.setIcon(new ByteBuffer[]{getIconBuffer(image, 16), getIconBuffer(image, 32)});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scales to a size-by-size ARGB image with bicubic interpolation, ignoring aspect ratio, and
     * packs it into a direct buffer of 4 bytes per pixel; a size of 32 gives 4096 bytes.
     */
    private ByteBuffer getIconBuffer(BufferedImage image, int size) {
        BufferedImage scaled = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = scaled.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.drawImage(image, 0, 0, size, size, null);
        g.dispose();

        int[] pixels = new int[size * size];
        scaled.getRGB(0, 0, size, size, pixels, 0, size);

        ByteBuffer buffer = ByteBuffer.allocateDirect(4 * pixels.length);
        for (int pixel : pixels) {
            // getRGB returns ARGB ints, written here as red, green, blue, then alpha, so
            // 0x80FF0000 becomes FF 00 00 80.
            buffer.put((byte) ((pixel >> 16) & 0xFF));
            buffer.put((byte) ((pixel >> 8) & 0xFF));
            buffer.put((byte) (pixel & 0xFF));
            buffer.put((byte) ((pixel >> 24) & 0xFF));
        }
        // Flip sets the limit to the bytes written and the position back to 0 for the reader.
        buffer.flip();
        return buffer;
    }

    // РЕФЛЕКТИВНЫЙ ПОИСК
    private static Pointer getHwnd() {
        // Tries GLFW's current context first, then the lwjglx Display window, and returns null if
        // neither gives a handle. Otherwise GLFWNativeWin32 supplies the native handle; any
        // reflective failure also yields null, which makes onTick retry on the next tick.
        try {
            long glfwHandle = 0;

            try {
                Class<?> glfwClass = Class.forName("org.lwjgl.glfw.GLFW");
                glfwHandle = (long) glfwClass.getMethod("glfwGetCurrentContext").invoke(null);
            } catch (Exception ignored) {}
            if (glfwHandle == 0) {
                try {
                    Class<?> displayClass = Class.forName("org.lwjglx.opengl.Display");
                    glfwHandle = (long) displayClass.getMethod("getWindow").invoke(null);
                } catch (Exception ignored) {}
            }
            if (glfwHandle == 0) return null;
            Class<?> nativeWin32Class = Class.forName("org.lwjgl.glfw.GLFWNativeWin32");
            long hwnd = (long) nativeWin32Class.getMethod("glfwGetWin32Window", long.class).invoke(null, glfwHandle);
            return hwnd != 0 ? new Pointer(hwnd) : null;
        } catch (Exception e) {
            return null;
        }
    }

    protected interface WindowPosFlags {
        int SWP_NOSIZE = 0x0001;
        int SWP_NOMOVE = 0x0002;
        int SWP_FRAMECHANGED = 0x0020;
        int SWP_SHOWWINDOW = 0x0040;
        int SWP_ASYNCWINDOWPOS = 0x4000;
    }

    /**
     * JNA binding to user32, loaded when the interface is first used; the A-suffixed functions
     * take ANSI strings.
     */
    public interface User32 extends StdCallLibrary {
        User32 INSTANCE = Native.load("user32", User32.class);

        boolean SetWindowTextA(Pointer hwnd, String text);

        Pointer SetWindowLongPtrA(Pointer hwnd, int index, Pointer newLong);

        boolean SetWindowPos(Pointer hwnd, Pointer insertAfter, int x, int y, int cx, int cy, int flags);

        Pointer MonitorFromWindow(Pointer hwnd, int dwFlags);

        boolean GetMonitorInfoA(Pointer hMonitor, MONITORINFO lpmi);

        boolean ShowWindow(Pointer hwnd, int nCmdShow);

        Pointer GetForegroundWindow();

        Pointer FindWindowA(String lpClassName, String lpWindowName);

        boolean IsZoomed(Pointer hwnd);

        boolean GetWindowRect(Pointer hwnd, RECT rect);

        Pointer LoadImageA(Pointer hinst, String lpszName, int uType, int cxDesired, int cyDesired, int fuLoad);

        Pointer SendMessageA(Pointer hwnd, int msg, int wParam, Pointer lParam);

        long SetClassLongPtrA(Pointer hwnd, int nIndex, Pointer dwNewLong);

        class RECT extends Structure {
            public int left, top, right, bottom;

            @Override
            protected List<String> getFieldOrder() {
                // Field order must match the native layout for JNA to marshal the structure.
                return Arrays.asList("left", "top", "right", "bottom");
            }
        }

        class MONITORINFO extends Structure {
            /**
             * cbSize must hold the structure size before GetMonitorInfoA; 40 bytes is two ints
             * plus two 16-byte RECTs.
             */
            public int cbSize = 40;
            public RECT rcMonitor = new RECT();
            public RECT rcWork = new RECT();
            public int dwFlags;

            @Override
            protected List<String> getFieldOrder() {
                return Arrays.asList("cbSize", "rcMonitor", "rcWork", "dwFlags");
            }
        }
    }
}
