package com.valsavik.truewindow;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Starts the built mod jar in the stand-in host, as the README's start command does, in a temporary
 * game directory, and reads its window through the X server (xdotool, xprop).
 */
final class GameRun implements AutoCloseable {
    static final String VERSION = "26.1";
    private static final String PADDING = " ".repeat(2500);

    final Path dir;
    private Process process;
    private String window;

    GameRun() throws IOException {
        dir = Files.createTempDirectory("truewindow-game");
        Files.createDirectories(dir.resolve("mods"));
        Files.copy(Path.of(System.getProperty("mod.jar")), dir.resolve("mods/truewindow.jar"));
    }

    GameRun file(String name, String text) throws IOException {
        Files.createDirectories(dir.resolve(name).getParent());
        Files.writeString(dir.resolve(name), text);
        return this;
    }

    GameRun start() throws IOException {
        process = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "net.fabricmc.loader.impl.Launcher")
                .directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("game.log").toFile()).start();
        await("the game window", () -> !(window = run("xdotool", "search", "--pid", String.valueOf(process.pid())).trim()).isEmpty());
        return this;
    }

    /**
     * The title the mod sets for the given base: the base, 2500 spaces, then "Minecraft".
     */
    static String padded(String base) {
        return base + PADDING + "Minecraft";
    }

    String log() {
        try {
            return Files.readString(dir.resolve("game.log"));
        } catch (IOException e) {
            return "";
        }
    }

    String config() throws IOException {
        return Files.readString(dir.resolve("config/truewindow/truewindow.json5"));
    }

    String title() {
        String name = run("xdotool", "getwindowname", window);
        return name.endsWith("\n") ? name.substring(0, name.length() - 1) : name;
    }

    boolean decorated() {
        String hints = run("xprop", "-id", window, "_MOTIF_WM_HINTS");
        return !hints.contains("=") || !hints.split(",")[2].trim().equals("0x0");
    }

    boolean maximized() {
        String state = run("xprop", "-id", window, "_NET_WM_STATE");
        return state.contains("_NET_WM_STATE_MAXIMIZED_VERT") && state.contains("_NET_WM_STATE_MAXIMIZED_HORZ");
    }

    String geometry() {
        return run("xdotool", "getwindowgeometry", window).replaceAll("(?s).*Geometry: (\\S+).*", "$1");
    }

    String icons() {
        Matcher icon = Pattern.compile("Icon \\(\\d+ x \\d+\\)").matcher(run("xprop", "-id", window, "_NET_WM_ICON"));
        return icon.results().map(MatchResult::group).collect(Collectors.joining(" "));
    }

    /**
     * Holds F11 down on the focused game window for the given seconds.
     */
    void holdF11(double seconds) {
        run("xdotool", "windowactivate", "--sync", window, "keydown", "F11", "sleep", String.valueOf(seconds), "keyup", "F11");
    }

    void resize(int width, int height) {
        run("xdotool", "windowsize", "--sync", window, String.valueOf(width), String.valueOf(height));
    }

    void await(String what, BooleanSupplier condition) {
        for (long end = System.nanoTime() + 20_000_000_000L; !condition.getAsBoolean(); ) {
            if (System.nanoTime() > end || (process != null && !process.isAlive())) fail("No " + what + ". Game log:\n" + log());
            sleep(0.1);
        }
    }

    static void sleep(double seconds) {
        try {
            Thread.sleep((long) (seconds * 1000));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static String run(String... command) {
        try {
            Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            p.waitFor();
            return out;
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() throws IOException, InterruptedException {
        if (process != null) process.destroyForcibly().waitFor(5, TimeUnit.SECONDS);
        try (Stream<Path> files = Files.walk(dir)) {
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }
}
