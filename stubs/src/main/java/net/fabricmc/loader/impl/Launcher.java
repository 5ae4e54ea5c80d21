// Stand-in for the Fabric loader's launcher (the real one is served by no registry). Run with the game
// directory as working directory: it finds the mods in mods/, applies their mixin configs with the real
// sponge-mixin, calls their client entrypoints, then starts the stand-in game.
package net.fabricmc.loader.impl;

import blue.endless.jankson.Jankson;
import blue.endless.jankson.JsonArray;
import blue.endless.jankson.JsonObject;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

public final class Launcher implements FabricLoader {
    public static Launcher loader;
    private final Path configDir;
    private final Map<String, ModContainer> mods = new HashMap<>();

    private Launcher(Path gameDir) {
        configDir = gameDir.resolve("config");
    }

    @Override
    public Path getConfigDir() {
        return configDir;
    }

    @Override
    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    private void addMod(String id, String version) {
        mods.put(id, () -> () -> () -> version);
    }

    public static void main(String[] args) throws Exception {
        Jankson jankson = Jankson.builder().build();
        Path gameDir = Path.of("").toAbsolutePath();
        loader = new Launcher(gameDir);
        File[] jars = gameDir.resolve("mods").toFile().listFiles((dir, name) -> name.endsWith(".jar"));
        List<URL> urls = new ArrayList<>();
        List<JsonObject> metadata = new ArrayList<>();
        for (File jar : jars == null ? new File[0] : jars) {
            try (URLClassLoader single = new URLClassLoader(new URL[] {jar.toURI().toURL()}, null);
                 InputStream in = single.getResourceAsStream("fabric.mod.json")) {
                if (in == null) continue;
                JsonObject mod = jankson.load(in);
                urls.add(jar.toURI().toURL());
                metadata.add(mod);
                loader.addMod(mod.get(String.class, "id"), mod.get(String.class, "version"));
            }
        }
        GameClassLoader classLoader = new GameClassLoader(urls.toArray(new URL[0]), Launcher.class.getClassLoader());
        try (InputStream in = classLoader.getResourceAsStream("version.json")) {
            loader.addMod("minecraft", jankson.load(in).get(String.class, "id"));
        }

        // Mixins go on before any game class loads, for the client side.
        HostMixinService.classLoader = classLoader;
        MixinBootstrap.init();
        for (JsonObject mod : metadata) {
            JsonArray configs = mod.get(JsonArray.class, "mixins");
            for (int i = 0; configs != null && i < configs.size(); i++) Mixins.addConfiguration(configs.getString(i, ""));
        }
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        HostMixinService.phaseConsumer.accept(MixinEnvironment.Phase.DEFAULT);

        Thread.currentThread().setContextClassLoader(classLoader);
        for (JsonObject mod : metadata) {
            JsonObject entrypoints = mod.getObject("entrypoints");
            JsonArray client = entrypoints == null ? null : entrypoints.get(JsonArray.class, "client");
            for (int i = 0; client != null && i < client.size(); i++) {
                Class<?> type = classLoader.loadClass(client.getString(i, ""));
                ((ClientModInitializer) type.getDeclaredConstructor().newInstance()).onInitializeClient();
            }
        }
        classLoader.loadClass("net.minecraft.client.Minecraft").getMethod("main", String[].class).invoke(null, (Object) args);
    }
}
