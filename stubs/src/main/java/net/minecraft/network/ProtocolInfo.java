/*
 * Stand-in for Minecraft's ProtocolInfo: names a protocol; the stand-in encodes nothing.
 */
package net.minecraft.network;

public interface ProtocolInfo<T extends PacketListener> {
}
