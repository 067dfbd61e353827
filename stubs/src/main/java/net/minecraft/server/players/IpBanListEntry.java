/*
 * Stand-in for Minecraft's IpBanListEntry: the banned IP.
 */
package net.minecraft.server.players;

import java.util.Date;

public class IpBanListEntry {

    private final String ip;

    public IpBanListEntry(String ip, Date created, String source, Date expires, String reason) {
        this.ip = ip;
    }

    public String getUser() {
        return ip;
    }
}
