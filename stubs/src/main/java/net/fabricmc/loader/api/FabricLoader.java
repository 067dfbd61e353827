/*
 * Stand-in for Fabric Loader's FabricLoader: finds the mods by the fabric.mod.json files on the
 * class path and runs their main entrypoints, once per process.
 */
package net.fabricmc.loader.api;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import net.fabricmc.api.ModInitializer;

public final class FabricLoader {

    private static final FabricLoader INSTANCE = new FabricLoader();

    private final List<ModContainer> mods = new ArrayList<>();
    private boolean initialized;

    private FabricLoader() {
        try {
            for (URL url : Collections.list(ClassLoader.getSystemResources("fabric.mod.json")))
                mods.add(new ModContainer(url));
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public boolean isDevelopmentEnvironment() {
        return Boolean.getBoolean("fabric.development");
    }

    public List<ModContainer> getAllMods() {
        return mods;
    }

    public Optional<ModContainer> getModContainer(String id) {
        return mods.stream().filter(mod -> mod.id.equals(id)).findFirst();
    }

    public synchronized void invokeMainEntrypoints() {
        if (initialized)
            return;
        initialized = true;
        try {
            // Each entrypoint must name a class with a public no-argument constructor; Fabric also
            // takes Class::member references, which here fail Class.forName and end as
            // IllegalStateException.
            for (ModContainer mod : mods)
                for (String entrypoint : mod.mainEntrypoints)
                    ((ModInitializer) Class.forName(entrypoint).getConstructor().newInstance()).onInitialize();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
