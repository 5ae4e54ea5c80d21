// Stand-in for the game's options, read from options.txt as name:value lines:
// fullscreen:true, exclusiveFullscreen:true, key_key.fullscreen:<GLFW key code> (300 is F11, -1 unbound).
package net.minecraft.client;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class Options {
    private final OptionInstance<Boolean> fullscreen;
    private final OptionInstance<Boolean> exclusiveFullscreen;
    public final KeyMapping keyFullscreen;

    public Options(File file) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (file.exists()) {
            for (String line : Files.readAllLines(file.toPath())) {
                int colon = line.indexOf(':');
                if (colon > 0) values.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
        fullscreen = new OptionInstance<>(Boolean.parseBoolean(values.get("fullscreen")));
        exclusiveFullscreen = new OptionInstance<>(Boolean.parseBoolean(values.get("exclusiveFullscreen")));
        // Expects a numeric key code, whereas the game writes keys by name such as
        // key.keyboard.f11, which would make parseInt throw here.
        keyFullscreen = new KeyMapping(Integer.parseInt(values.getOrDefault("key_key.fullscreen", "300")));
    }

    public OptionInstance<Boolean> fullscreen() {
        return fullscreen;
    }

    public OptionInstance<Boolean> exclusiveFullscreen() {
        return exclusiveFullscreen;
    }
}
