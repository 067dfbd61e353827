/*
 * Stand-in for Minecraft's dedicated server Main: starts a DedicatedServer in the working folder,
 * then runs each line of standard input as a console command until stop.
 */
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.dedicated.DedicatedServer;

public class Main {

    public static void main(String[] args) throws IOException {
        DedicatedServer server = start(Path.of(""));
        CommandSourceStack console = server.createCommandSourceStack();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; server.isRunning() && (line = in.readLine()) != null; )
            server.getCommands().performPrefixedCommand(console, line);
    }

    /**
     * Runs the mods' main entrypoints (once per process), then builds the server in its folder, with
     * its commands, and fires SERVER_STARTING.
     */
    public static DedicatedServer start(Path serverDirectory) {
        FabricLoader.getInstance().invokeMainEntrypoints();
        DedicatedServer server = new DedicatedServer(serverDirectory);
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
        System.out.println("Done!");
        return server;
    }
}
