/*
 * Stand-in for Minecraft's ServerStatusPacketListenerImpl: holds the status a status ping gets.
 */
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.status.ServerStatus;

public class ServerStatusPacketListenerImpl implements PacketListener {

    private final ServerStatus status;

    public ServerStatusPacketListenerImpl(ServerStatus status, Connection connection) {
        this.status = status;
    }
}
