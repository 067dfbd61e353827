/*
 * Stand-in for Minecraft's PacketListener: a type only; the stand-in sends no packets.
 */
package net.minecraft.network;

public interface PacketListener {
}
