// Stand-in for Fabric Loader: reads fabric.mod.json and creates the entrypoints.
package net.fabricmc.loader.api;

import com.google.gson.*;
import java.io.*;
import java.nio.file.*;
import java.util.*;

public final class FabricLoader {
    private static FabricLoader instance;
    private final Path gameDir;

    private FabricLoader(Path gameDir) { this.gameDir = gameDir; }
    /**
     * Gives null until launch has run; Fabric Loader always has an instance once the game has
     * started.
     */
    public static FabricLoader getInstance() { return instance; }
    public Path getConfigDir() { return gameDir.resolve("config"); }

    public static FabricLoader launch(Path gameDir) throws IOException {
        Files.createDirectories(gameDir.resolve("config"));
        return instance = new FabricLoader(gameDir);
    }

    public static JsonObject metadata() {
        return JsonParser.parseReader(new InputStreamReader(ClassLoader.getSystemResourceAsStream("fabric.mod.json"))).getAsJsonObject();
    }

    /**
     * Instantiates plain class names on every call; Fabric Loader caches entrypoint instances and
     * also accepts method and field references.
     */
    public <T> List<T> getEntrypoints(String key, Class<T> type) throws ReflectiveOperationException {
        List<T> entrypoints = new ArrayList<>();
        for (JsonElement name : metadata().getAsJsonObject("entrypoints").getAsJsonArray(key))
            entrypoints.add(type.cast(Class.forName(name.getAsString()).getDeclaredConstructor().newInstance()));
        return entrypoints;
    }
}
