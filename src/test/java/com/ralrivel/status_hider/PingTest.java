package com.ralrivel.status_hider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.channel.local.LocalAddress;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.handshake.ClientIntent;
import net.minecraft.network.protocol.status.ServerStatus;
import net.minecraft.server.players.IpBanListEntry;

import org.junit.jupiter.api.Test;

class PingTest {

    private static final String IP = "198.51.100.23";
    private static final String KNOWN = "198.51.100.24";
    private static final String BANNED = "198.51.100.25";
    private static final String HASH = String.valueOf(IP.hashCode());

    private final TestServer t = new TestServer("motd=Hello");

    private static boolean trimmed(ServerStatus status) {
        return status.players().orElseThrow().max() == 0 && status.description().getString().isEmpty();
    }

    @Test
    void statusAndLegacyPingsGetTheFullAnswer() {
        ServerStatus status = t.status(IP);
        assertEquals("Hello", status.description().getString());
        assertEquals(20, status.players().orElseThrow().max());
        assertEquals("1.21.11", status.version().orElseThrow().name());
        assertEquals("\u00a71\u0000127\u00001.21.11\u0000Hello\u00000\u000020", t.legacyPing(IP, 0xFE, 0x01));
        assertEquals("Hello\u00a70\u00a720", t.legacyPing(IP, 0xFE));
    }

    @Test
    void restrictPingRefusesAndCountsUnknownIps() throws IOException {
        t.run("gamerule status_hider:restrict_ping true");
        Connection connection = t.handshake(IP, ClientIntent.STATUS);
        assertEquals("Force-disconnected by the Server", connection.getDisconnectionDetails().reason().getString());
        assertEquals(HASH + ";1;0;0", t.file("status_hider_metrics.txt"));
        assertNull(t.status(IP));
        assertEquals(HASH + ";2;0;0", t.file("status_hider_metrics.txt"));
        assertNull(t.legacyPing(IP, 0xFE, 0x01));

        t.run("status_hider registerIP " + KNOWN);
        assertNotNull(t.status(KNOWN));
        t.holder().getIpWhitelist().whitelist("203.0.113.*");
        assertNotNull(t.status("203.0.113.9"));
        assertNotNull(t.legacyPing("203.0.113.9", 0xFE));
    }

    @Test
    void theRefusalLogNamesTheIpOnlyWhenTheServerLogsIps() {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            for (TestServer server : new TestServer[] {t, new TestServer("log-ips=false")}) {
                server.run("gamerule status_hider:restrict_ping true");
                server.status(IP);
            }
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString().contains("unknown IP " + IP + " (" + HASH + ") - unknown. [1]"), log.toString());
        assertTrue(log.toString().contains("unknown IP " + HASH + " - unknown. [1]"), log.toString());
    }

    @Test
    void limitAllowedIpRefusesIpsOffTheAllowedList() {
        t.run("gamerule status_hider:limit_allowed_ip true");
        assertTrue(t.handshake(new LocalAddress("test"), ClientIntent.STATUS).isConnected());
        assertNull(t.status(IP));
        assertNull(t.legacyPing(IP, 0xFE));
        t.holder().getIpLimitList().whitelist("198.51.100.*");
        assertNotNull(t.status(IP));
        assertNotNull(t.legacyPing(IP, 0xFE));
    }

    @Test
    void autoBanBansAfterTheThreshold() {
        t.run("gamerule status_hider:restrict_ping true");
        t.run("gamerule status_hider:auto_ban_ip 2");
        t.status(IP);
        assertFalse(t.server.getPlayerList().getIpBans().isBanned(IP));
        t.status(IP);
        assertTrue(t.server.getPlayerList().getIpBans().isBanned(IP));
        assertTrue(t.server.getConsoleMessages().contains("[Status Hider] auto-banned unknown IP " + IP + " from unknown after 2 requests"));
    }

    @Test
    void reducePingDataTrimsTheChosenIps() {
        t.run("status_hider registerIP " + KNOWN);
        t.run("status_hider registerIP " + BANNED);
        t.server.getPlayerList().getIpBans().add(new IpBanListEntry(BANNED, null, null, null, null));
        t.holder().getIpWhitelist().whitelist("203.0.113.9");

        t.run("gamerule status_hider:reduce_ping_data ALL");
        ServerStatus status = t.status(KNOWN);
        assertEquals(new ServerStatus.Players(0, 0, status.players().orElseThrow().sample()), status.players().orElseThrow());
        assertEquals(5, status.players().orElseThrow().sample().size());
        assertEquals("", status.description().getString());
        assertTrue(status.version().isEmpty());
        assertTrue(status.enforcesSecureChat());
        assertEquals("", t.legacyPing(KNOWN, 0xFE, 0x01));
        assertFalse(trimmed(t.status("203.0.113.9")));

        // unknown, known, banned
        String[][] cases = {{"UNKNOWN_IP", "true", "false", "false"}, {"BANNED_IP", "false", "false", "true"},
                {"UNKNOWN_OR_BANNED_IP", "true", "false", "true"}, {"NONE", "false", "false", "false"}};
        for (String[] c : cases) {
            t.run("gamerule status_hider:reduce_ping_data " + c[0]);
            assertEquals(c[1], String.valueOf(trimmed(t.status(IP))), c[0]);
            assertEquals(c[2], String.valueOf(trimmed(t.status(KNOWN))), c[0]);
            assertEquals(c[3], String.valueOf(trimmed(t.status(BANNED))), c[0]);
            assertEquals(c[1], String.valueOf("".equals(t.legacyPing(IP, 0xFE))), c[0]);
            assertEquals(c[3], String.valueOf("".equals(t.legacyPing(BANNED, 0xFE))), c[0]);
        }
    }

    @Test
    void fancyMotdGreetsKnownIps() {
        t.run("gamerule status_hider:enable_fancy_motd true");
        t.run("status_hider registerIP " + KNOWN + " Bob");
        assertEquals("Hello\nWelcome back, Bob!", t.status(KNOWN).description().getString());
        assertEquals("Hello", t.status(IP).description().getString());
    }
}
