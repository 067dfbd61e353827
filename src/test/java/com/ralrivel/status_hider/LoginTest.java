/*
 * Checks how login handshakes feed the metrics file and the auto-ban, which IPs are left out of
 * counting, and how joining players are written to the IP cache.
 */
package com.ralrivel.status_hider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.channel.local.LocalAddress;

import java.io.IOException;

import net.minecraft.network.protocol.handshake.ClientIntent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.IpBanListEntry;

import org.junit.jupiter.api.Test;

class LoginTest {

    private static final String IP = "198.51.100.23";
    private static final String SECOND_IP = "198.51.100.24";
    private static final String HASH = String.valueOf(IP.hashCode());

    private final TestServer t = new TestServer();

    @Test
    void loginsOfUnknownIpsAreCountedAndAutoBanned() throws IOException {
        t.run("gamerule status_hider:auto_ban_ip 3");
        t.handshake(IP, ClientIntent.LOGIN);
        // Each metrics line holds the hash, then the refused pings, unknown logins and banned
        // logins, as this file and PingTest show.
        assertEquals(HASH + ";0;1;0", t.file("status_hider_metrics.txt"));
        t.handshake(IP, ClientIntent.LOGIN);
        assertEquals(HASH + ";0;2;0", t.file("status_hider_metrics.txt"));
        assertFalse(t.server.getPlayerList().getIpBans().isBanned(IP));
        t.handshake(IP, ClientIntent.LOGIN);
        // With auto_ban_ip at 3, it is the third counted login that bans the IP.
        assertTrue(t.server.getPlayerList().getIpBans().isBanned(IP));
        assertTrue(t.server.getConsoleMessages().contains("[Status Hider] auto-banned unknown IP " + IP + " from unknown after 3 requests"));
    }

    @Test
    void loginsOfLocalKnownOrWhitelistedIpsAreNotCounted() throws IOException {
        // A LocalAddress prints with a "local" prefix, which cleanIp turns into "local", so this
        // login is not counted.
        t.handshake(new LocalAddress("test"), ClientIntent.LOGIN);
        t.run("status_hider registerIP " + IP);
        t.handshake(IP, ClientIntent.LOGIN);
        t.run("status_hider whitelist 203.0.113.9");
        t.handshake("203.0.113.9", ClientIntent.LOGIN);
        assertEquals("", t.file("status_hider_metrics.txt"));
    }

    @Test
    void loginsOfBannedIpsAreCountedAndKept() throws IOException, InterruptedException {
        // The IP is banned but also registered, so it counts as known, and its logins go into the
        // banned column.
        t.server.getPlayerList().getIpBans().add(new IpBanListEntry(IP, null, null, null, null));
        t.run("status_hider registerIP " + IP);
        t.handshake(IP, ClientIntent.LOGIN);
        assertEquals(HASH + ";0;0;1", t.file("status_hider_metrics.txt"));
        // After the metrics are reloaded from the file the count goes on from 1 to 2, so the saved
        // counter survives a reload.
        t.reload("status_hider reload metrics");
        t.handshake(IP, ClientIntent.LOGIN);
        assertEquals(HASH + ";0;0;2", t.file("status_hider_metrics.txt"));
    }

    @Test
    void joiningPlayersAreCached() throws IOException {
        ServerPlayer alice = t.join("Alice", IP);
        assertEquals("Alice;" + alice.getUUID() + ";" + HASH, t.file("status_hider_ip_cache.txt"));
        t.run("gamerule status_hider:restrict_ping true");
        assertNotNull(t.status(IP));
        // A second IP for the same player is appended to Alice's line after a comma, rather than
        // added as a new line.
        t.join("Alice", SECOND_IP);
        assertEquals("Alice;" + alice.getUUID() + ";" + HASH + "," + SECOND_IP.hashCode(), t.file("status_hider_ip_cache.txt"));
        // Forget removes her whole line, with both hashes, as a single entry.
        assertEquals("Forgot 1 entries for player or IP Alice", t.run("status_hider forget Alice"));
        assertEquals("", t.file("status_hider_ip_cache.txt"));
    }
}
