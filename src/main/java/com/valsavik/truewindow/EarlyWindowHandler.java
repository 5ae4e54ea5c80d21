/*
 * Sets the window title and a PNG icon through GLFW, reading the title and icon name straight from
 * the config text instead of from ConfigHandler. setup builds the padded title and then calls
 * loadIcons. TrueWindowFabric calls setup on the first startup tick and again after each
 * borderless switch. The icon is a user PNG in config/truewindow when that file exists, and
 * otherwise two bundled fallback images.
 */
package com.valsavik.truewindow;

import com.mojang.blaze3d.platform.NativeImage;
import com.valsavik.truewindow.mixin.NativeImageAccessor;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Scanner;

import net.fabricmc.loader.api.FabricLoader;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWImage;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

public class EarlyWindowHandler {
    private static final File CONFIG_FILE = new File("config/truewindow/truewindow.json5");
    /**
     * Separate from TrueWindowFabric.paddedTitle. Both are built the same way but are set
     * independently.
     */
    public static String paddedTitle;

    /**
     * If no minecraft mod container is found, the version falls back to "26.2". The title is the
     * configured text with each %v replaced, followed by 2500 spaces and "Minecraft".
     */
    public static void setup(long handle) {
        String version = FabricLoader.getInstance().getModContainer("minecraft")
                .map(c -> c.getMetadata().getVersion().getFriendlyString()).orElse("26.2");
        
        String rawTitle = getVal("Window_Title", "Minecraft %v");
        String baseTitle = rawTitle.replace("%v", version);
        
        StringBuilder sb = new StringBuilder(baseTitle);
        for (int i = 0; i < 2500; i++) sb.append(" ");
        sb.append("Minecraft");
        paddedTitle = sb.toString();
        GLFW.glfwSetWindowTitle(handle, paddedTitle);
        loadIcons(handle);
    }

    public static void loadIcons(long handle) {
        // On Windows, once startup is done and the high-quality icon is on, this returns at once.
        // That leaves the Win32 ICO set by TrueWindowFabric.loadIco in place.
        if (TrueWindowFabric.isReady() && TrueWindowFabric.IS_WINDOWS && ConfigHandler.config.high_quality_icon.Enable_High_Quality_Icon) return;
        
        String pngName = getVal("Early_Icon_Filename", "icon.png");
        File customFile = new File("config/truewindow", pngName);

        try (MemoryStack stack = MemoryStack.stackPush()) {
            NativeImage img16 = null;
            NativeImage img32 = null;

            if (customFile.exists()) {
                // The file is opened twice because each stream is used up by one read. Both
                // entries then hold the same image at its own size.
                try (InputStream is1 = new FileInputStream(customFile)) { img16 = NativeImage.read(is1); }
                try (InputStream is2 = new FileInputStream(customFile)) { img32 = NativeImage.read(is2); }
            } else {
                img16 = readInternal("/assets/truewindow/fallback/icon_16.png");
                img32 = readInternal("/assets/truewindow/fallback/icon_32.png");
            }

            if (img16 != null && img32 != null) {
                // The two-entry image array is taken from the stack and freed when the try block
                // ends.
                GLFWImage.Buffer iconBuffer = GLFWImage.malloc(2, stack);
                long p16 = ((NativeImageAccessor) (Object) img16).getPixels();
                // Each byte view spans width*height*4 bytes of the image's native pixels; a 16x16
                // image gives 16*16*4 = 1024 bytes.
                iconBuffer.get(0).set(img16.getWidth(), img16.getHeight(), MemoryUtil.memByteBuffer(p16, img16.getWidth() * img16.getHeight() * 4));
                long p32 = ((NativeImageAccessor) (Object) img32).getPixels();
                iconBuffer.get(1).set(img32.getWidth(), img32.getHeight(), MemoryUtil.memByteBuffer(p32, img32.getWidth() * img32.getHeight() * 4));
                GLFW.glfwSetWindowIcon(handle, iconBuffer);
                GLFW.glfwSetWindowIcon(handle, iconBuffer);
                // glfwSetWindowIcon copies the pixel data, so the images can be closed once it
                // returns.
                img16.close();
                img32.close();
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    private static NativeImage readInternal(String path) {
        try (InputStream is = EarlyWindowHandler.class.getResourceAsStream(path)) {
            // Returns null when the resource is missing or cannot be read, and loadIcons then sets
            // no icon.
            if (is != null) return NativeImage.read(is);
        } catch (Exception e) {}
        return null;
    }

    // Reads a value straight from the config file, before Jankson has loaded it
    private static String getVal(String key, String def) {
        // The first line that holds both a colon and the key anywhere wins. The text after its
        // first colon is trimmed and has every double quote and comma removed, so the line
        // "Window_Title": "Minecraft %v", gives Minecraft %v. A missing file or a read error
        // returns def.
        if (!CONFIG_FILE.exists()) return def;
        try (Scanner s = new Scanner(CONFIG_FILE)) {
            while (s.hasNextLine()) {
                String l = s.nextLine().trim();
                if (l.contains(":") && l.contains(key)) return l.split(":", 2)[1].trim().replace("\"", "").replace(",", "");
            }
        } catch (Exception e) {}
        return def;
    }
}
