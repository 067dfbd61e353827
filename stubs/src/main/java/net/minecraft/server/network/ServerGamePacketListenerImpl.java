/*
 * Stand-in for Minecraft's ServerGamePacketListenerImpl: a joined player and its connection.
 */
package net.minecraft.server.network;

import java.net.SocketAddress;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;

/**
 * Holds a player and returns its connection's remote address.
 */
public class ServerGamePacketListenerImpl {

    public final ServerPlayer player;
    private final Connection connection;

    public ServerGamePacketListenerImpl(Connection connection, ServerPlayer player) {
        this.connection = connection;
        this.player = player;
    }

    public SocketAddress getRemoteAddress() {
        return connection.getRemoteAddress();
    }
}
