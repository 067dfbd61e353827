/*
 * Stand-in for Minecraft's Connection, in process: a remote address, the packet listener set up
 * last, and why it was disconnected, if it was.
 */
package net.minecraft.network;

import java.net.SocketAddress;

public class Connection {

    private final SocketAddress address;
    private PacketListener packetListener;
    private DisconnectionDetails disconnectionDetails;

    public Connection(SocketAddress address) {
        this.address = address;
    }

    public SocketAddress getRemoteAddress() {
        return address;
    }

    public String getLoggableAddress(boolean logIps) {
        if (address == null)
            return "local";
        return logIps ? address.toString() : "IP hidden";
    }

    /**
     * Only the first details are kept in this stub; Minecraft's Connection also closes the network
     * channel.
     */
    public void disconnect(DisconnectionDetails details) {
        if (disconnectionDetails == null)
            disconnectionDetails = details;
    }

    public boolean isConnected() {
        return disconnectionDetails == null;
    }

    public DisconnectionDetails getDisconnectionDetails() {
        return disconnectionDetails;
    }

    /**
     * An empty body in this stub; Minecraft's installs the protocol's outbound encoder.
     */
    public void setupOutboundProtocol(ProtocolInfo<?> protocol) {
    }

    public <T extends PacketListener> void setupInboundProtocol(ProtocolInfo<T> protocol, T packetListener) {
        this.packetListener = packetListener;
    }

    public PacketListener getPacketListener() {
        return packetListener;
    }
}
