/*
 * Stand-in for Minecraft's ClientIntent.
 */
package net.minecraft.network.protocol.handshake;

public enum ClientIntent {
    STATUS,
    LOGIN
}
