/*
 * Stand-in for Minecraft's CommandSourceStack: a command's server and permission level; its
 * messages go to the server's console.
 */
package net.minecraft.commands;

import java.util.Collection;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

public class CommandSourceStack {

    private final MinecraftServer server;
    private final int permissionLevel;

    public CommandSourceStack(MinecraftServer server, int permissionLevel) {
        this.server = server;
        this.permissionLevel = permissionLevel;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public Collection<String> getOnlinePlayerNames() {
        return server.getPlayerList().getPlayers().stream().map(player -> player.getName().getString()).toList();
    }

    /**
     * allowLogging is ignored and the message goes to the console, while Minecraft sends it to the
     * source and, with allowLogging, to operators.
     */
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        server.sendSystemMessage(message.get());
    }

    public void sendFailure(Component message) {
        server.sendSystemMessage(message);
    }
}
