/*
 * Stand-in for Minecraft's PlayerList: the online players and the IP bans; a joining player fires
 * ServerPlayConnectionEvents.JOIN.
 */
package net.minecraft.server.players;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class PlayerList {

    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final IpBanList ipBans = new IpBanList();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public void placeNewPlayer(Connection connection, ServerPlayer player) {
        players.add(player);
        // Fires JOIN with a null packet sender, where Fabric API passes a real sender.
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(new ServerGamePacketListenerImpl(connection, player), null, server);
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayerByName(String name) {
        return players.stream().filter(player -> player.getName().getString().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public IpBanList getIpBans() {
        return ipBans;
    }
}
