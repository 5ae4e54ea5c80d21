package com.valsavik.truewindow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/**
 * One test a job of shared/DESIGN.md, each through the mod started in the stand-in host.
 */
class JobsTest {
    @Test
    void settingsFileIsWrittenWithDefaultsAndComments() throws Exception {
        try (GameRun game = new GameRun().start()) {
            String config = game.config();
            assertTrue(config.contains("\"Early_Icon_Filename\": \"icon.png\""), config);
            assertTrue(config.contains("\"Always_Maximized\": true"), config);
            assertTrue(config.contains("\"Window_Title\": \"Minecraft %v\""), config);
            assertTrue(config.contains("\"High_Quality_Icon_Filename\": \"icon.ico\""), config);
            assertTrue(config.contains("// Automatically maximize the window on startup"), config);
        }
    }

    @Test
    void titleIsWindowTitleWithVersionThenPadding() throws Exception {
        try (GameRun game = new GameRun().file("config/truewindow/truewindow.json5", "{ general: { Window_Title: \"Custom %v\" } }").start()) {
            game.await("custom title", () -> game.title().startsWith("Custom"));
            assertEquals(GameRun.padded("Custom " + GameRun.VERSION), game.title());
        }
    }

    @Test
    void iconIsTheConfiguredPngElseTheBundledOnes() throws Exception {
        try (GameRun game = new GameRun()) {
            Files.createDirectories(game.dir.resolve("config/truewindow"));
            ImageIO.write(new BufferedImage(24, 24, BufferedImage.TYPE_INT_ARGB), "png", game.dir.resolve("config/truewindow/icon.png").toFile());
            game.start().await("custom icon", () -> game.icons().contains("24 x 24"));
            assertEquals("Icon (24 x 24) Icon (24 x 24)", game.icons());
        }
        try (GameRun game = new GameRun().start()) {
            game.await("fallback icon", () -> game.icons().contains("16 x 16"));
            assertEquals("Icon (16 x 16) Icon (32 x 32)", game.icons());
        }
    }

    @Test
    void startMaximizedClearsTheFullscreenOption() throws Exception {
        try (GameRun game = new GameRun().file("options.txt", "fullscreen:true\n").start()) {
            game.await("maximized window", game::maximized);
            GameRun.sleep(1);
            assertTrue(game.decorated(), "the fullscreen option should be cleared before it switches borderless on");
        }
    }

    @Test
    void fullscreenOptionSwitchesBorderlessAndKeepsTheSizeWhenNotMaximizing() throws Exception {
        try (GameRun game = new GameRun().file("options.txt", "fullscreen:true\n")
                .file("config/truewindow/truewindow.json5", "{ general: { Always_Maximized: false } }").start()) {
            game.await("borderless window", () -> !game.decorated());
            assertFalse(game.maximized());
            assertEquals("854x480", game.geometry());
        }
    }

    @Test
    void fullscreenKeyTogglesBorderless() throws Exception {
        try (GameRun game = new GameRun().start()) {
            game.await("maximized window", game::maximized);
            // Each switch re-applies the title, read afresh from the file.
            game.file("config/truewindow/truewindow.json5", "{ general: {\n Window_Title: \"Changed %v\"\n} }");
            game.holdF11(0.2);
            game.await("borderless window", () -> !game.decorated());
            game.await("re-applied title", () -> game.title().startsWith("Changed"));
            assertEquals(GameRun.padded("Changed " + GameRun.VERSION), game.title());
            game.holdF11(0.2);
            game.await("decorated window", game::decorated);
            game.await("maximized window", game::maximized);
            assertTrue(game.log().contains("GUI resized"), game.log());
        }
        // Left by the key, borderless stays off though the option is still on, and the game is
        // given the window's own size.
        try (GameRun game = new GameRun().file("options.txt", "fullscreen:true\n")
                .file("config/truewindow/truewindow.json5", "{ general: { Always_Maximized: false } }").start()) {
            game.await("borderless window", () -> !game.decorated());
            game.resize(700, 400);
            game.holdF11(0.2);
            game.await("decorated window", game::decorated);
            GameRun.sleep(1);
            assertTrue(game.decorated(), "the fullscreen option should not switch borderless back on");
            assertTrue(game.log().endsWith("GUI resized to 700x400\n"), game.log());
        }
    }

    @Test
    void exclusiveFullscreenKeepsTheModOut() throws Exception {
        try (GameRun game = new GameRun().file("options.txt", "fullscreen:true\nexclusiveFullscreen:true\n").start()) {
            GameRun.sleep(3);
            game.holdF11(0.2);
            GameRun.sleep(0.5);
            assertEquals("Minecraft", game.title());
            assertTrue(game.decorated());
            assertFalse(game.maximized());
        }
    }
}
