package com.valsavik.truewindow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The rules that the jobs rest on, through the mod started in the stand-in host.
 */
class RulesTest {
    @Test
    void directReadTakesTheFirstLineWithTheKeyDropsQuotesAndCommasAndDefaultsWithoutAFile() throws Exception {
        // The icon line comes first in the file and holds the title's key, so it wins.
        try (GameRun game = new GameRun().file("config/truewindow/truewindow.json5", "{ early_icon: { Early_Icon_Filename: \"Window_Title, %v: x.png\" } }").start()) {
            game.await("the mod's title", () -> game.title().endsWith(GameRun.padded("")));
            assertEquals(GameRun.padded("Window_Title " + GameRun.VERSION + ": x.png"), game.title());
        }
        // A file where the settings folder should be leaves no settings file to read.
        try (GameRun game = new GameRun().file("config/truewindow", "").start()) {
            game.await("the mod's title", () -> game.title().endsWith(GameRun.padded("")));
            assertEquals(GameRun.padded("Minecraft " + GameRun.VERSION), game.title());
        }
    }

    @Test
    void olderFileGetsMissingFieldsBackAndBrokenFileKeepsDefaults() throws Exception {
        try (GameRun game = new GameRun().file("config/truewindow/truewindow.json5", "{ general: { Always_Maximized: false } }").start()) {
            String config = game.config();
            assertTrue(config.contains("\"Always_Maximized\": false"), config);
            assertTrue(config.contains("\"Window_Title\": \"Minecraft %v\""), config);
            assertTrue(config.contains("\"Early_Icon_Filename\": \"icon.png\""), config);
            assertTrue(config.contains("\"Enable_High_Quality_Icon\": true"), config);
        }
        try (GameRun game = new GameRun().file("config/truewindow/truewindow.json5", "{ general: { Always_Maximized: false, ").start()) {
            game.await("maximized window", game::maximized);
            assertTrue(game.log().contains("at blue.endless.jankson"), game.log());
        }
    }

    @Test
    void heldFullscreenKeyFlipsOnceAndUnboundKeyIsIgnored() throws Exception {
        try (GameRun game = new GameRun().start()) {
            game.await("maximized window", game::maximized);
            Thread hold = new Thread(() -> game.holdF11(1.5));
            hold.start();
            game.await("borderless window", () -> !game.decorated());
            for (int i = 0; i < 5; i++) {
                GameRun.sleep(0.2);
                assertFalse(game.decorated(), "holding the key should flip borderless once");
            }
            hold.join();
            GameRun.sleep(0.3);
            assertFalse(game.decorated());
        }
        try (GameRun game = new GameRun().file("options.txt", "key_key.fullscreen:-1\n").start()) {
            game.await("maximized window", game::maximized);
            game.holdF11(0.2);
            GameRun.sleep(0.5);
            assertTrue(game.decorated());
        }
    }
}
