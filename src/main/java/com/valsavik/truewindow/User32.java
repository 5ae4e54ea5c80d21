/*
 * Binds the Windows user32 library through JNA, using stdcall calls and the ANSI "A" entry points
 * where a function has them. INSTANCE loads the library the first time the interface is used, so
 * only Windows code paths should touch it.
 */
package com.valsavik.truewindow;

import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.win32.StdCallLibrary;

import java.util.Arrays;
import java.util.List;

public interface User32 extends StdCallLibrary {
    /**
     * Native.load throws if the library cannot be found, which is the case off Windows.
     */
    User32 INSTANCE = Native.load("user32", User32.class);

    int GetWindowLongA(Pointer hWnd, int nIndex);
    int SetWindowLongA(Pointer hWnd, int nIndex, int dwNewLong);
    boolean SetWindowTextA(Pointer hWnd, String lpString);
    boolean SetWindowPos(Pointer hWnd, Pointer hWndInsertAfter, int X, int Y, int cx, int cy, int uFlags);
    boolean GetWindowRect(Pointer hWnd, RECT rect);
    boolean GetClientRect(Pointer hWnd, RECT rect);
    Pointer MonitorFromWindow(Pointer hwnd, int dwFlags);
    boolean GetMonitorInfoA(Pointer hMonitor, MONITORINFO lpmxi);
    boolean ShowWindow(Pointer hWnd, int nCmdShow);
    boolean IsZoomed(Pointer hWnd);
    
    // Pointer-sized variants
    Pointer GetWindowLongPtrA(Pointer hWnd, int nIndex);
    /**
     * Returns the value held before the call. TrueWindowFabric keeps it so it can restore the
     * extended style later.
     */
    Pointer SetWindowLongPtrA(Pointer hWnd, int nIndex, Pointer dwNewLong);
    
    boolean RedrawWindow(Pointer hWnd, Pointer lprcUpdate, Pointer hrgnUpdate, int flags);
    
    // Icon management
    Pointer LoadImageA(Pointer instance, String name, int type, int x, int y, int fuLoad);
    Pointer SendMessageA(Pointer hWnd, int Msg, int wParam, Pointer lParam);
    /**
     * The returned value is ignored by its caller, as it is for SetClassLongPtrA.
     */
    NativeLong SetClassLongA(Pointer hWnd, int nIndex, Pointer dwNewLong);
    NativeLong SetClassLongPtrA(Pointer hWnd, int nIndex, Pointer dwNewLong);

    /**
     * JNA lays out the fields in the order getFieldOrder gives, so four 4-byte ints make 16 bytes
     * and must match the native field order.
     */
    class RECT extends Structure {
        public int left, top, right, bottom;
        @Override protected List<String> getFieldOrder() { return Arrays.asList("left", "top", "right", "bottom"); }
    }

    class MONITORINFO extends Structure {
        /**
         * cbSize must hold the structure's byte size before GetMonitorInfoA is called: 4 for
         * cbSize, 16 for each RECT and 4 for dwFlags give 40.
         */
        public int cbSize = 40;
        public RECT rcMonitor = new RECT();
        public RECT rcWork = new RECT();
        public int dwFlags;
        @Override protected List<String> getFieldOrder() { return Arrays.asList("cbSize", "rcMonitor", "rcWork", "dwFlags"); }
    }
}
