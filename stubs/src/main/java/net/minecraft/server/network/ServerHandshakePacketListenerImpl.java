/*
 * Stand-in for Minecraft's ServerHandshakePacketListenerImpl: a status handshake sets up the
 * status protocol with the server's status, a login handshake the login protocol.
 */
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;
import net.minecraft.network.ProtocolInfo;
import net.minecraft.network.protocol.handshake.ClientIntentionPacket;
import net.minecraft.server.MinecraftServer;

public class ServerHandshakePacketListenerImpl implements PacketListener {

    private static final ProtocolInfo<PacketListener> STATUS = new ProtocolInfo<>() {
    };
    private static final ProtocolInfo<PacketListener> LOGIN = new ProtocolInfo<>() {
    };

    private final MinecraftServer server;
    private final Connection connection;

    public ServerHandshakePacketListenerImpl(MinecraftServer server, Connection connection) {
        this.server = server;
        this.connection = connection;
    }

    public void handleIntention(ClientIntentionPacket packet) {
        switch (packet.intention()) {
            case LOGIN -> beginLogin(packet, false);
            case STATUS -> {
                connection.setupOutboundProtocol(STATUS);
                connection.setupInboundProtocol(STATUS, new ServerStatusPacketListenerImpl(server.getStatus(), connection));
            }
        }
    }

    private void beginLogin(ClientIntentionPacket packet, boolean transferred) {
        connection.setupOutboundProtocol(LOGIN);
        // The login packet listener: the stand-in goes no further than the login protocol.
        connection.setupInboundProtocol(LOGIN, new PacketListener() {
        });
    }
}
