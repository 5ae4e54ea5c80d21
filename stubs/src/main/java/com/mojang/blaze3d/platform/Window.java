// Stand-in for the game's window: a real GLFW window, 854x480, or on the primary monitor when the game
// is in exclusive fullscreen (the fullscreen and exclusiveFullscreen options both on).
package com.mojang.blaze3d.platform;

import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWVidMode;

public class Window {
    private final long handle;
    private final boolean exclusiveFullscreen;
    private int width = 854;
    private int height = 480;
    private int framebufferWidth;
    private int framebufferHeight;

    public Window(Minecraft minecraft) {
        exclusiveFullscreen = minecraft.options.fullscreen().get() && minecraft.options.exclusiveFullscreen().get();
        long monitor = exclusiveFullscreen ? GLFW.glfwGetPrimaryMonitor() : 0L;
        if (monitor != 0L) {
            GLFWVidMode mode = GLFW.glfwGetVideoMode(monitor);
            width = mode.width();
            height = mode.height();
        }
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_NO_API);
        handle = GLFW.glfwCreateWindow(width, height, "Minecraft", monitor, 0L);
        if (handle == 0L) throw new IllegalStateException("The game window could not be created");
        int[] fbWidth = new int[1];
        int[] fbHeight = new int[1];
        GLFW.glfwGetFramebufferSize(handle, fbWidth, fbHeight);
        framebufferWidth = fbWidth[0];
        framebufferHeight = fbHeight[0];
        GLFW.glfwSetWindowSizeCallback(handle, (window, w, h) -> {
            width = w;
            height = h;
        });
        GLFW.glfwSetFramebufferSizeCallback(handle, (window, w, h) -> {
            framebufferWidth = w;
            framebufferHeight = h;
            minecraft.framebufferSizeChanged();
        });
    }

    public long handle() {
        return handle;
    }

    public int getScreenWidth() {
        return width;
    }

    public int getScreenHeight() {
        return height;
    }

    public int getWidth() {
        return framebufferWidth;
    }

    public int getHeight() {
        return framebufferHeight;
    }
}
