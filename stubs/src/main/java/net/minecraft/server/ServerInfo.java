/*
 * Stand-in for Minecraft's ServerInfo: what the legacy ping answers with.
 */
package net.minecraft.server;

public interface ServerInfo {

    String getMotd();

    String getServerVersion();

    int getPlayerCount();

    int getMaxPlayers();
}
