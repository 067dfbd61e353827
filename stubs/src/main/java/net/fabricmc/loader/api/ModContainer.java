/*
 * Stand-in for Fabric Loader's ModContainer: a mod's fabric.mod.json and its root, the jar's own
 * file system for a jar, else the folder that holds fabric.mod.json.
 */
package net.fabricmc.loader.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class ModContainer {

    public final String id;
    public final List<String> mainEntrypoints = new ArrayList<>();
    public final List<String> mixins = new ArrayList<>();
    private final Path root;

    ModContainer(URL metadata) throws IOException, URISyntaxException {
        JsonObject json;
        try (Reader reader = new InputStreamReader(metadata.openStream())) {
            json = JsonParser.parseReader(reader).getAsJsonObject();
        }
        id = json.get("id").getAsString();
        JsonObject entrypoints = json.getAsJsonObject("entrypoints");
        // Entries given as objects, which fabric.mod.json allows for entrypoints (adapter and
        // value) and for mixins (config and environment), make getAsString throw here, though
        // Fabric Loader accepts them.
        if (entrypoints != null && entrypoints.has("main"))
            entrypoints.getAsJsonArray("main").forEach(e -> mainEntrypoints.add(e.getAsString()));
        JsonArray configs = json.getAsJsonArray("mixins");
        if (configs != null)
            configs.forEach(e -> mixins.add(e.getAsString()));
        URI uri = metadata.toURI();
        if (uri.getScheme().equals("jar"))
            FileSystems.newFileSystem(uri, Map.of());
        root = Path.of(uri).getParent();
    }

    public Optional<Path> findPath(String file) {
        Path path = root.resolve(file);
        return Files.exists(path) ? Optional.of(path) : Optional.empty();
    }
}
