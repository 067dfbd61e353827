/*
 * Stand-in for Minecraft's MinecraftServer: its folder, players, game rules, commands and status;
 * what is sent to its console is printed and kept.
 */
package net.minecraft.server;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.status.ServerStatus;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.gamerules.GameRules;

public abstract class MinecraftServer {

    private final Path serverDirectory;
    private final PlayerList playerList = new PlayerList(this);
    private final GameRules gameRules = new GameRules();
    private final Commands commands = new Commands(Commands.CommandSelection.DEDICATED, null);
    private final List<String> consoleMessages = new CopyOnWriteArrayList<>();
    protected String motd = "A Minecraft Server";
    private volatile boolean running = true;

    protected MinecraftServer(Path serverDirectory) {
        this.serverDirectory = serverDirectory;
    }

    public Path getServerDirectory() {
        return serverDirectory;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public Commands getCommands() {
        return commands;
    }

    public boolean logIPs() {
        return true;
    }

    public String getMotd() {
        return motd;
    }

    public String getServerVersion() {
        return "1.21.11";
    }

    public int getPlayerCount() {
        return playerList.getPlayers().size();
    }

    /**
     * Fixed at 20 in this stub; Minecraft's comes from the player list's limit.
     */
    public int getMaxPlayers() {
        return 20;
    }

    public ServerStatus getStatus() {
        return new ServerStatus(Component.nullToEmpty(motd),
                Optional.of(new ServerStatus.Players(getMaxPlayers(), getPlayerCount(), playerList.getPlayers().stream().map(ServerPlayer::nameAndId).toList())),
                Optional.of(new ServerStatus.Version(getServerVersion(), 774)), Optional.empty(), false);
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, Commands.LEVEL_OWNERS);
    }

    /**
     * Printed to standard output and kept in a list in this stub; Minecraft's logs the text
     * instead.
     */
    public void sendSystemMessage(Component message) {
        System.out.println(message.getString());
        consoleMessages.add(message.getString());
    }

    public List<String> getConsoleMessages() {
        return consoleMessages;
    }

    public boolean isRunning() {
        return running;
    }

    public void halt() {
        running = false;
    }
}
