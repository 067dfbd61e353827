/*
 * Stand-in for Minecraft's DedicatedServer: reads motd and log-ips from server.properties in its
 * folder, if present.
 */
package net.minecraft.server.dedicated;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerInfo;

public class DedicatedServer extends MinecraftServer implements ServerInfo {

    private final boolean logIps;

    public DedicatedServer(Path serverDirectory) {
        super(serverDirectory);
        // Only motd and log-ips are read in this stub, and a missing file is not created, unlike
        // Minecraft's.
        Properties properties = new Properties();
        Path file = serverDirectory.resolve("server.properties");
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                properties.load(reader);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        motd = properties.getProperty("motd", motd);
        logIps = Boolean.parseBoolean(properties.getProperty("log-ips", "true"));
    }

    @Override
    public boolean logIPs() {
        return logIps;
    }
}
