/*
 * Keeps the mod's settings in one static ModConfig, which Jankson reads from and writes to
 * truewindow.json5 under the loader's config directory. Until load has run, readers see the
 * defaults set by the field initializers. Every load ends in a save, so the first run creates the
 * file and later runs rewrite it with the @Comment text. Any exception is printed and swallowed,
 * which leaves config as it was.
 */
package com.valsavik.truewindow;

import blue.endless.jankson.Comment;
import blue.endless.jankson.Jankson;
import blue.endless.jankson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

public class ConfigHandler {
    private static final Jankson JANKSON = Jankson.builder().build();
    /**
     * TrueWindowFabric also uses this directory to find the high-quality ICO file.
     * EarlyWindowHandler reaches the same config file through its own relative path, not through
     * this one.
     */
    public static final Path CONFIG_DIR = FabricLoader.getInstance().getConfigDir().resolve("truewindow");
    private static final File CONFIG_FILE = CONFIG_DIR.resolve("truewindow.json5").toFile();

    /**
     * load replaces this object as a whole, so callers should read it after load and not keep an
     * old reference.
     */
    public static ModConfig config = new ModConfig();

    public static void load() {
        try {
            if (!CONFIG_DIR.toFile().exists()) CONFIG_DIR.toFile().mkdirs();
            if (CONFIG_FILE.exists()) {
                JsonObject obj = JANKSON.load(CONFIG_FILE);
                config = JANKSON.fromJson(obj, ModConfig.class);
            }
            // The save runs whether or not a file was read, so a first start writes every default
            // to disk.
            save(); 
        } catch (Exception e) { e.printStackTrace(); }
    }

    public static void save() {
        try {
            // The two flags make Jankson write the @Comment text and line breaks into the file.
            String result = JANKSON.toJson(config).toJson(true, true);
            // Opening the stream replaces any existing file contents.
            try (FileOutputStream out = new FileOutputStream(CONFIG_FILE)) {
                out.write(result.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * The field names here become the JSON keys. EarlyWindowHandler.getVal finds Window_Title and
     * Early_Icon_Filename by a plain text search, so renaming either field breaks that lookup.
     */
    public static class ModConfig {
        @Comment("Configuration file")
        public EarlyIcon early_icon = new EarlyIcon();
        public General general = new General();
        public HighQualityIcon high_quality_icon = new HighQualityIcon();

        public static class EarlyIcon {
            @Comment("Path to the PNG icon for the splash screen. [default: icon.png]")
            public String Early_Icon_Filename = "icon.png";
        }
        public static class General {
            @Comment("To disable True Window's borderless mode, enable 'Exclusive Fullscreen' in the in-game Video Settings. This mod only overrides standard windowed/borderless modes. NOTE: You must restart the game immediately after enabling 'Exclusive Fullscreen' for it to take effect.")
            public boolean Info_How_To_Disable = true;
            @Comment("Automatically maximize the window on startup and when exiting borderless mode. [default: true]")
            public boolean Always_Maximized = true;
            @Comment("Custom title for the game window. Use %v for dynamic game version. [default: Minecraft x.x.x]")
            public String Window_Title = "Minecraft %v"; 
        }
        /**
         * High_Quality_Icon_Filename is resolved against CONFIG_DIR, and it is used only on
         * Windows.
         */
        public static class HighQualityIcon {
            @Comment("Switch to a high-quality icon after the game loads. If 'Exclusive Fullscreen' is enabled in the game settings, the HQ icon does not work. [default: true]")
            public boolean Enable_High_Quality_Icon = true;
            @Comment("Path to the ICO icon for high-quality mode. [default: icon.ico]")
            public String High_Quality_Icon_Filename = "icon.ico";
        }
    }
}
