/*
 * Stand-in for Minecraft's IpBanList, in memory: an address is banned when its IP text, as
 * Minecraft takes it from the address, is.
 */
package net.minecraft.server.players;

import java.net.SocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IpBanList {

    private final Map<String, IpBanListEntry> entries = new ConcurrentHashMap<>();

    public void add(IpBanListEntry entry) {
        entries.put(entry.getUser(), entry);
    }

    public boolean isBanned(String ip) {
        return entries.containsKey(ip);
    }

    public boolean isBanned(SocketAddress address) {
        String ip = address.toString();
        if (ip.contains("/"))
            ip = ip.substring(ip.indexOf('/') + 1);
        if (ip.contains(":"))
            ip = ip.substring(0, ip.indexOf(':'));
        return isBanned(ip);
    }
}
