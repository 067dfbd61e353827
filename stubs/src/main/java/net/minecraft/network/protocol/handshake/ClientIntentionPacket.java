/*
 * Stand-in for Minecraft's ClientIntentionPacket, the handshake.
 */
package net.minecraft.network.protocol.handshake;

public record ClientIntentionPacket(int protocolVersion, String hostName, int port, ClientIntent intention) {
}
