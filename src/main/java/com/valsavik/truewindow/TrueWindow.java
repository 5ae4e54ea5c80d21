/*
 * Turns the game's fullscreen option into a borderless window by removing the window frame style
 * through JNA user32 calls and stretching the window over its monitor, then restoring the frame
 * and the earlier position or maximized state when fullscreen is turned off. A client tick handler
 * waits 20 ticks before a one-time setup, then gates fullscreen changes behind a 10-tick cooldown
 * and calls refresh, which keeps the borderless state in static fields shared by every method. The
 * native window handle is pulled out of LWJGL's Display by reflection. A daemon thread keeps
 * reapplying a padded title, and optional PNG and ICO files supply the window icons.
 */
package com.valsavik.truewindow;

import com.sun.jna.Native;
import com.sun.jna.NativeLong;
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
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraftforge.fml.common.event.FMLPreInitializationEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.common.network.NetworkCheckHandler;
import net.minecraftforge.fml.relauncher.Side;

import org.lwjgl.opengl.Display;

public class TrueWindow {
    public static final String MODID = "truewindow";
    public static final String NAME = "True Window";

    /**
     * True while the frame is stripped; refresh clears it when fullscreen is turned off or when
     * hasBorder finds the frame back, and a cleared flag makes the next refresh strip the frame
     * again.
     */
    private static boolean active = false;
    private static int borderCheckTimer = 0;
    /**
     * Holds {left, top, width, height} in screen coordinates for the last framed, non-maximized
     * window, so disableBorderless can put it back.
     */
    private static int[] windowedBounds = null;
    /**
     * Last client size refresh saw, so bounds are re-read only after the size changes.
     */
    private static int lastW, lastH;

    private static int initDelay = 0;
    private static boolean firstTick = true;
    public static final boolean IS_WINDOWS = System.getProperty("os.name").toLowerCase().contains("win");
    private static String paddedTitle;
    private static int cooldown = 0;
    /**
     * Fullscreen value last accepted by onTick; a request that is refused is reset to this value.
     */
    private static boolean lastFullscreenState = false;
    private static Pointer windowHwnd = null;
    /**
     * Icon handles are loaded once and reused for every later loadIco call.
     */
    private static Pointer hIconBig = null, hIconSmall = null;
    /**
     * Starts true, so turning borderless off before any bounds were tracked maximizes the window
     * instead of using null bounds.
     */
    private static boolean wasMaximized = true;

    public TrueWindow(FMLPreInitializationEvent event) {
        ConfigHandler.init(event.getModConfigurationDirectory());
        // Pads the title so the trailing "Minecraft" is pushed out of view
        StringBuilder sb = new StringBuilder(ConfigHandler.windowTitle);
        // With a configured title "X" the result is 1 + 2500 + 9 = 2510 characters long.
        for (int i = 0; i < 2500; i++) sb.append(" ");
        sb.append("Minecraft");
        paddedTitle = sb.toString();
        // If the display does not exist yet, the title is applied later by refresh and the title
        // guard, and the early PNG icon is never set.
        if (Display.isCreated()) {
            Display.setTitle(paddedTitle);
            loadEarlyPNG(new File(event.getModConfigurationDirectory(), "truewindow"));
        }
    }

    @SubscribeEvent
    public void onTick(TickEvent.ClientTickEvent event) {
        if (event.phase == TickEvent.Phase.END && Display.isCreated()) {
            Minecraft mc = Minecraft.func_71410_x();
            if (mc != null && mc.field_71474_y != null) {
                if (firstTick) {
                    initDelay++;
                    // The handle lookup, show command (3 maximizes, 1 shows normally), title guard
                    // and ICO icon run exactly once, on the 20th qualifying tick.
                    if (initDelay == 20) {
                        windowHwnd = getHwnd();
                        if (windowHwnd != null) {
                            User32.INSTANCE.ShowWindow(windowHwnd, ConfigHandler.alwaysMaximized ? 3 : 1);
                            startTitleGuard();
                            if (ConfigHandler.enableHQIcon) {
                                File file = new File(mc.field_71412_D, "config/truewindow/" + ConfigHandler.hqIconName);
                                if (file.exists()) loadIco(windowHwnd, file.getAbsolutePath());
                            }
                        }
                        firstTick = false;
                    }
                    // No borderless handling happens until the one-time setup is done.
                    return;
                }

                if (cooldown > 0) cooldown--;
                if (!ConfigHandler.enableBorderless) return;

                boolean wantFull = mc.field_71474_y.field_74353_u;
                if (wantFull != lastFullscreenState) {
                    // A toggle is accepted only while the window is focused, visible and off
                    // cooldown; otherwise the option is reset, so a toggle with cooldown at 4 is
                    // undone and has to be repeated.
                    if (Display.isActive() && Display.isVisible() && cooldown == 0) {
                        lastFullscreenState = wantFull;
                        cooldown = 10;
                        refresh();
                    } else {
                        mc.field_71474_y.field_74353_u = lastFullscreenState;
                    }
                } else {
                    // Runs every tick even with no toggle, which keeps size tracking and the
                    // periodic frame check going.
                    refresh();
                }
            }
        }
    }

    @NetworkCheckHandler
    public boolean checkModLists(Map<String, String> modList, Side side) {
        // Accepts any remote mod list on either side, so the other end does not need this mod.
        return true;
    }

    public static void refresh() {
        if (!Display.isCreated() || !ConfigHandler.enableBorderless) return;
        if (paddedTitle != null && !Display.getTitle().equals(paddedTitle)) Display.setTitle(paddedTitle);

        Minecraft mc = Minecraft.func_71410_x();
        if (mc == null || mc.field_71474_y == null) return;

        // Only while framed, so resizing stays possible in windowed mode.
        if (!active && !Display.isResizable()) Display.setResizable(true);

        boolean wantFull = mc.field_71474_y.field_74353_u;
        if (!active && !wantFull) {
            int curW = Display.getWidth();
            int curH = Display.getHeight();
            if (curW != lastW || curH != lastH || Display.wasResized()) {
                lastW = curW; lastH = curH;
                trackWindowedBounds();
            }
        }

        if (wantFull) {
            if (!active) {
                // Exclusive fullscreen is left first, ignoring errors, so that the window style
                // can be changed.
                if (Display.isFullscreen()) {
                    try { Display.setFullscreen(false); } catch (Exception e) {}
                }
                int[] dims = enableBorderless();
                // Set even when dims is null, so a failed attempt is not retried every tick; it is
                // retried only after hasBorder reports a frame.
                active = true;
                if (dims != null) syncSize(mc, dims[0], dims[1]);
            }

            // Periodically re-check in case something restored the window frame
            borderCheckTimer++;
            // Checks every 10th call while fullscreen is wanted.
            if (borderCheckTimer >= 10) {
                borderCheckTimer = 0;
                if (hasBorder()) active = false;
            }
        } else if (active) {
            active = false;
            int[] restored = disableBorderless();
            syncSize(mc, restored[0], restored[1]);
        }
    }

    private static void startTitleGuard() {
        // Loops forever at 500 ms intervals, using SetWindowTextA once a handle is known and
        // Display.setTitle otherwise; as a daemon it does not keep the JVM alive.
        Thread titleGuard = new Thread(() -> {
            while (true) {
                try {
                    if (Display.isCreated()) {
                        if (IS_WINDOWS && windowHwnd != null) User32.INSTANCE.SetWindowTextA(windowHwnd, paddedTitle);
                        else Display.setTitle(paddedTitle);
                    }
                    Thread.sleep(500);
                } catch (Exception e) {}
            }
        });
        titleGuard.setDaemon(true);
        titleGuard.start();
    }

    private static void loadEarlyPNG(File modFolder) {
        if (!Display.isCreated()) return;
        File iconFile = new File(modFolder, ConfigHandler.earlyIconName);
        if (!iconFile.exists()) return;
        try (InputStream is = new FileInputStream(iconFile)) {
            BufferedImage image = ImageIO.read(is);
            // The image is scaled to two sizes, 16 and 32 pixels square.
            Display.setIcon(new ByteBuffer[]{ getIconBuffer(image, 16), getIconBuffer(image, 32) });
        } catch (Exception e) { e.printStackTrace(); }
    }

    private static int[] enableBorderless() {
        Pointer hwnd = getHwnd();
        if (hwnd == null) return null;
        trackWindowedBounds();
        // Index -16 is the window style; clearing 0x00C40000 removes the caption bits (0x00C00000)
        // and the sizing border (0x00040000).
        int style = User32.INSTANCE.GetWindowLongA(hwnd, -16);
        style &= ~(0x00C40000);
        User32.INSTANCE.SetWindowLongA(hwnd, -16, style);
        // Flag 2 picks the nearest monitor, and the full monitor rectangle, not the work area, is
        // used; a monitor spanning left -1920 to 0 and top 0 to 1080 gives x -1920, y 0, w 1920, h
        // 1080.
        Pointer hMonitor = User32.INSTANCE.MonitorFromWindow(hwnd, 2);
        if (hMonitor != null) {
            MONITORINFO info = new MONITORINFO();
            if (User32.INSTANCE.GetMonitorInfoA(hMonitor, info)) {
                int x = info.rcMonitor.left, y = info.rcMonitor.top;
                int w = info.rcMonitor.right - x, h = info.rcMonitor.bottom - y;
                // 0x0004 keeps the Z order and 0x0020 makes Windows recompute the frame so the
                // style change shows.
                User32.INSTANCE.SetWindowPos(hwnd, null, x, y, w, h, 0x0004 | 0x0020);
                if (ConfigHandler.enableHQIcon) {
                    File file = new File(Minecraft.func_71410_x().field_71412_D, "config/truewindow/" + ConfigHandler.hqIconName);
                    if (file.exists()) loadIco(hwnd, file.getAbsolutePath());
                }
                return new int[]{w, h};
            }
        }
        return null;
    }

    private static int[] disableBorderless() {
        Pointer hwnd = getHwnd();
        // Without a handle the game is sized to a fixed 1280x720.
        if (hwnd == null) return new int[]{1280, 720};
        // Message 0x000B with 0 stops painting during the style and size changes; the finally
        // block turns it back on and forces an immediate full repaint, frame included, even if a
        // step throws.
        User32.INSTANCE.SendMessageA(hwnd, 0x000B, 0, null);
        try {
            int style = User32.INSTANCE.GetWindowLongA(hwnd, -16);
            style |= (0x00C40000);
            User32.INSTANCE.SetWindowLongA(hwnd, -16, style);
            // Maximizes when the config asks for it or when the window was last seen maximized;
            // only otherwise are the saved bounds used.
            boolean maximize = ConfigHandler.alwaysMaximized || wasMaximized;
            User32.INSTANCE.ShowWindow(hwnd, maximize ? 3 : 1);
            if (!maximize && windowedBounds != null) User32.INSTANCE.SetWindowPos(hwnd, null, windowedBounds[0], windowedBounds[1], windowedBounds[2], windowedBounds[3], 0x0004 | 0x0020);
            Display.setResizable(true);
            if (ConfigHandler.enableHQIcon) {
                File file = new File(Minecraft.func_71410_x().field_71412_D, "config/truewindow/" + ConfigHandler.hqIconName);
                if (file.exists()) loadIco(hwnd, file.getAbsolutePath());
            }
        } finally {
            User32.INSTANCE.SendMessageA(hwnd, 0x000B, 1, null);
            User32.INSTANCE.RedrawWindow(hwnd, null, null, 0x0001 | 0x0004 | 0x0080 | 0x0100 | 0x0400);
        }
        RECT cr = new RECT();
        // Returns the client area, without the frame, because that is the size passed on to the
        // game through syncSize.
        if (User32.INSTANCE.GetClientRect(hwnd, cr)) return new int[]{cr.right - cr.left, cr.bottom - cr.top};
        return new int[]{1280, 720};
    }

    private static boolean hasBorder() {
        if (windowHwnd == null) return false;
        int style = User32.INSTANCE.GetWindowLongA(windowHwnd, -16);
        // Tests only the caption bits, not the sizing border.
        return (style & 0x00C00000) != 0;
    }

    private static void trackWindowedBounds() {
        // Skipped while borderless so the monitor-sized rectangle is never saved as windowed
        // bounds; while maximized the earlier bounds are kept.
        if (windowHwnd == null || active) return;
        wasMaximized = User32.INSTANCE.IsZoomed(windowHwnd);
        if (!wasMaximized) {
            RECT r = new RECT();
            if (User32.INSTANCE.GetWindowRect(windowHwnd, r)) {
                int w = r.right - r.left, h = r.bottom - r.top;
                // Sizes of 200 or less on either side are ignored, so a 150x900 window leaves the
                // old bounds in place.
                if (w > 200 && h > 200) windowedBounds = new int[]{r.left, r.top, w, h};
            }
        }
    }

    private static ByteBuffer getIconBuffer(BufferedImage image, int size) {
        BufferedImage scaled = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = scaled.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.drawImage(image, 0, 0, size, size, null);
        g.dispose();
        int[] pixels = new int[size * size];
        scaled.getRGB(0, 0, size, size, pixels, 0, size);
        // ARGB ints to RGBA bytes
        ByteBuffer buffer = ByteBuffer.allocateDirect(4 * pixels.length);
        for (int pixel : pixels) {
            buffer.put((byte) ((pixel >> 16) & 0xFF));
            buffer.put((byte) ((pixel >> 8) & 0xFF));
            buffer.put((byte) (pixel & 0xFF));
            buffer.put((byte) ((pixel >> 24) & 0xFF));
        }
        // After flip the buffer reads from 0 to size*size*4 bytes, e.g. 4096 bytes for size 32.
        buffer.flip();
        return buffer;
    }

    private static void loadIco(Pointer hwnd, String iconPath) {
        if (hwnd == null || !ConfigHandler.enableHQIcon) return;
        // Loads the same file twice, at 256 and 16 pixels, once; later calls reuse the handles.
        // Nothing is applied unless the large one loads.
        if (hIconBig == null) hIconBig = User32.INSTANCE.LoadImageA(null, iconPath, 0x00000001, 256, 256, 0x00000010);
        if (hIconSmall == null) hIconSmall = User32.INSTANCE.LoadImageA(null, iconPath, 0x00000001, 16, 16, 0x00000010);
        if (hIconBig != null) {
            User32.INSTANCE.SendMessageA(hwnd, 0x0080, 1, hIconBig);
            if (hIconSmall != null) User32.INSTANCE.SendMessageA(hwnd, 0x0080, 0, hIconSmall);
            try {
                // Index -14 sets the class icon, through the pointer-sized call on 64-bit and the
                // 32-bit call otherwise; any error, including a missing entry point, is ignored.
                if (Native.POINTER_SIZE == 8) User32.INSTANCE.SetClassLongPtrA(hwnd, -14, hIconBig);
                else User32.INSTANCE.SetClassLongA(hwnd, -14, hIconBig);
            } catch (Throwable e) {}
            // Flags keep size, position and Z order, refresh the frame and show the window, so the
            // new icons appear without moving it.
            User32.INSTANCE.SetWindowPos(hwnd, null, 0, 0, 0, 0, 0x0001 | 0x0002 | 0x0020 | 0x0040);
        }
    }

    private static Pointer getHwnd() {
        try {
            // Calls LWJGL's private Display.getImplementation and WindowsDisplay.getHwnd; on any
            // failure, including the class not existing off Windows, null is returned and the
            // native paths skip their work.
            Method getImpl = Display.class.getDeclaredMethod("getImplementation");
            getImpl.setAccessible(true);
            Object impl = getImpl.invoke(null);
            Method getHwnd = Class.forName("org.lwjgl.opengl.WindowsDisplay").getDeclaredMethod("getHwnd");
            getHwnd.setAccessible(true);
            return new Pointer((Long) getHwnd.invoke(impl));
        } catch (Exception e) { return null; }
    }

    private static void syncSize(Minecraft mc, int w, int h) {
        try {
            Method m;
            // Looks up the method named resize first, then func_71370_a; if neither can be called,
            // the error is ignored and the game keeps its old size.
            try { m = mc.getClass().getDeclaredMethod("resize", int.class, int.class); }
            catch (NoSuchMethodException e) { m = mc.getClass().getDeclaredMethod("func_71370_a", int.class, int.class); }
            m.setAccessible(true);
            m.invoke(mc, w, h);
        } catch (Exception e) {}
    }

    public interface User32 extends StdCallLibrary {
        /**
         * Binds user32 with the stdcall convention; the A variants take strings as ANSI text.
         */
        User32 INSTANCE = (User32) Native.loadLibrary("user32", User32.class);
        int GetWindowLongA(Pointer hwnd, int nIndex);
        int SetWindowLongA(Pointer hwnd, int nIndex, int dwNewLong);
        boolean SetWindowTextA(Pointer hwnd, String lpString);
        boolean SetWindowPos(Pointer hwnd, Pointer hWndInsertAfter, int x, int y, int cx, int cy, int uFlags);
        boolean GetWindowRect(Pointer hwnd, RECT rect);
        boolean GetClientRect(Pointer hWnd, RECT lpRect);
        Pointer MonitorFromWindow(Pointer hwnd, int dwFlags);
        boolean GetMonitorInfoA(Pointer hMonitor, MONITORINFO lpmi);
        boolean ShowWindow(Pointer hWnd, int nCmdShow);
        boolean SetForegroundWindow(Pointer hwnd);
        boolean IsZoomed(Pointer hwnd);
        boolean RedrawWindow(Pointer hWnd, Pointer lprcUpdate, Pointer hrgnUpdate, int flags);
        Pointer LoadImageA(Pointer hInst, String name, int type, int cx, int cy, int fuLoad);
        Pointer SendMessageA(Pointer hwnd, int Msg, int wParam, Pointer lParam);
        NativeLong SetClassLongA(Pointer hwnd, int nIndex, Pointer dwNewLong);
        NativeLong SetClassLongPtrA(Pointer hwnd, int nIndex, Pointer dwNewLong);
    }

    /**
     * Mirrors the Win32 RECT of four 32-bit ints; the field order sets the native memory layout.
     */
    public static class RECT extends Structure {
        public int left, top, right, bottom;
        @Override
        protected List<String> getFieldOrder() { return Arrays.asList("left", "top", "right", "bottom"); }
    }

    public static class MONITORINFO extends Structure {
        /**
         * 40 bytes is 4 for cbSize, 16 for each RECT and 4 for dwFlags, the size GetMonitorInfoA
         * expects.
         */
        public int cbSize = 40;
        public RECT rcMonitor = new RECT();
        public RECT rcWork = new RECT();
        public int dwFlags;
        @Override
        protected List<String> getFieldOrder() { return Arrays.asList("cbSize", "rcMonitor", "rcWork", "dwFlags"); }
    }
}
