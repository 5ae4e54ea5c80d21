// Stand-in for the game's client (Minecraft is served by no registry): reads options.txt, opens a real
// GLFW window and ticks 20 times a second, polling window events every frame, until the window closes.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.io.File;
import java.io.IOException;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWErrorCallback;

public class Minecraft {
    private static final long TICK_NANOS = 50_000_000L;
    private static Minecraft instance;
    public final Options options;
    private final Window window;

    private Minecraft() throws IOException {
        instance = this;
        options = new Options(new File("options.txt"));
        window = new Window(this);
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public Window getWindow() {
        return window;
    }

    /**
     * Empty here, whereas the game's client advances the world, screens and input on each tick.
     */
    public void tick() {
    }

    /**
     * Only prints the size, unlike the game, which recomputes the GUI scale here.
     */
    public void resizeGui() {
        System.out.println("GUI resized to " + window.getWidth() + "x" + window.getHeight());
    }

    public void framebufferSizeChanged() {
        System.out.println("Framebuffer size changed");
    }

    public static void main(String[] args) throws Exception {
        GLFW.glfwSetErrorCallback((code, description) -> System.err.println("GLFW error " + code + ": " + GLFWErrorCallback.getDescription(description)));
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW could not start");
        Minecraft game = new Minecraft();
        long handle = game.window.handle();
        long nextTick = System.nanoTime();
        while (!GLFW.glfwWindowShouldClose(handle)) {
            GLFW.glfwPollEvents();
            for (; System.nanoTime() >= nextTick; nextTick += TICK_NANOS) game.tick();
            Thread.sleep(10);
        }
        GLFW.glfwDestroyWindow(handle);
        GLFW.glfwTerminate();
    }
}
