/*
 * Stand-in for Fabric API's PacketSender: a type only; the stand-in sends no packets.
 */
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}
