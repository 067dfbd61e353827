/*
 * Drives the /status_hider subcommands from the console of a freshly started server, checking each
 * reply and the store file it rewrites. run returns the last console line, file reads a store
 * back, and reload waits until a reload has printed its closing line. The last test looks up
 * argument nodes in the command dispatcher to check their suggestions.
 */
package com.ralrivel.status_hider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.protocol.handshake.ClientIntent;

import org.junit.jupiter.api.Test;

class CommandTest {

    private static final String IP = "198.51.100.23";

    /**
     * JUnit makes a new instance for each test method, so every test gets its own server folder
     * with empty stores.
     */
    private final TestServer t = new TestServer();

    @Test
    void registerIpHasThreeOutcomes() throws IOException {
        assertEquals("New virtual IP cache entry created under the name Bob", t.run("status_hider registerIP " + IP + " Bob"));
        // The cache line must be the name, a 36-character id of hex digits and dashes, and a fixed
        // number where the cache keeps the IP's hash, joined by semicolons.
        assertTrue(t.file("status_hider_ip_cache.txt").matches("Bob;[-0-9a-f]{36};1087838610"));
        // A new IP registered under an existing name joins that entry instead of creating a second
        // one.
        assertEquals("IP 198.51.100.24 added to the cache entry Bob", t.run("status_hider registerIP 198.51.100.24 Bob"));
        // An IP that is already cached is refused, even under a different name.
        assertEquals("Unable to cache IP " + IP + " as it is already registered", t.run("status_hider registerIP " + IP + " Carol"));
        // Without a name the entry gets a generated one, and only its prefix is fixed.
        assertTrue(t.run("status_hider registerIP 198.51.100.25").startsWith("New virtual IP cache entry created under the name auto_generated_"));
    }

    @Test
    void forgetRemovesAPlayersEntry() throws IOException {
        t.run("status_hider registerIP " + IP + " Bob");
        assertEquals("Forgot 1 entries for player or IP Bob", t.run("status_hider forget Bob"));
        assertEquals("", t.file("status_hider_ip_cache.txt"));
        assertEquals("No matching entry for player or IP 198.51.100.99", t.run("status_hider forget 198.51.100.99"));
    }

    @Test
    void clearMetricsRemovesAnIpsCounters() throws IOException {
        // A login handshake from an uncached IP creates a metrics line, which gives clearMetrics
        // something to remove; the second clear finds nothing.
        t.handshake(IP, ClientIntent.LOGIN);
        assertEquals("Cleared metrics for IP " + IP, t.run("status_hider clearMetrics " + IP));
        assertEquals("", t.file("status_hider_metrics.txt"));
        assertEquals("No metrics entry for IP " + IP, t.run("status_hider clearMetrics " + IP));
    }

    @Test
    void whitelistAndUnwhitelistEditTheWhitelist() throws IOException {
        assertEquals("Added pattern '198.51.100.*' to the IP whitelist", t.run("status_hider whitelist \"198.51.100.*\""));
        // The trailing newline comes from Files.write, which ends every line with a line
        // separator.
        assertEquals("198.51.100.*\n", t.file("status_hider_whitelist.txt"));
        assertEquals("Pattern '198.51.100.*' already in the IP whitelist", t.run("status_hider whitelist \"198.51.100.*\""));
        assertEquals("Removed pattern '198.51.100.*' from the IP whitelist", t.run("status_hider unwhitelist \"198.51.100.*\""));
        assertEquals("", t.file("status_hider_whitelist.txt"));
        assertEquals("Pattern '198.51.100.*' is not in the IP whitelist", t.run("status_hider unwhitelist \"198.51.100.*\""));
    }

    @Test
    void allowIpAndDisallowIpEditTheAllowedIpList() throws IOException {
        assertEquals("Added pattern '198.51.100.*' to the allowed IP list", t.run("status_hider allowIP \"198.51.100.*\""));
        assertEquals("198.51.100.*\n", t.file("status_hider_limit_list.txt"));
        assertEquals("Pattern '198.51.100.*' already in the allowed IP list", t.run("status_hider allowIP \"198.51.100.*\""));
        // With the limit on, a status ping from an IP that matches an allowed pattern still gets
        // an answer, so status returns non-null.
        t.run("gamerule status_hider:limit_allowed_ip true");
        assertNotNull(t.status(IP));
        assertEquals("Removed pattern '198.51.100.*' from the allowed IP list", t.run("status_hider disallowIP \"198.51.100.*\""));
        assertEquals("", t.file("status_hider_limit_list.txt"));
        assertEquals("Pattern '198.51.100.*' is not in the allowed IP list", t.run("status_hider disallowIP \"198.51.100.*\""));
    }

    @Test
    void reloadReadsTheFilesAgain() throws Exception {
        // These files are written by hand in the stores' own formats, so the reload has new
        // content to read.
        Files.writeString(t.dir.resolve("status_hider_ip_cache.txt"), "Dan;00000000-0000-0000-0000-000000000001;" + IP.hashCode());
        Files.writeString(t.dir.resolve("status_hider_metrics.txt"), "5;1;2;3");
        Files.writeString(t.dir.resolve("status_hider_whitelist.txt"), "203.0.113.*");
        Files.writeString(t.dir.resolve("status_hider_limit_list.txt"), "192.0.2.*");
        t.reload("status_hider reload");
        assertTrue(t.server.getConsoleMessages().contains("Reloading Status Hider limit_list, whitelist, metrics and cache..."));
        assertFalse(t.holder().getPlayerIpCache().isIpUnknown(IP.hashCode()));
        // clear finding one entry under key 5 shows that the hand-written metrics line was loaded.
        assertEquals(1, t.holder().getRequestMetrics().clear(5));
        assertEquals(List.of("203.0.113.*"), t.holder().getIpWhitelist().listPatterns());
        assertEquals(List.of("192.0.2.*"), t.holder().getIpLimitList().listPatterns());

        Files.writeString(t.dir.resolve("status_hider_whitelist.txt"), "198.51.100.*");
        // Naming one store reloads only that store, and the console message names only it.
        t.reload("status_hider reload whitelist");
        assertTrue(t.server.getConsoleMessages().contains("Reloading Status Hider whitelist..."));
        assertEquals(List.of("198.51.100.*"), t.holder().getIpWhitelist().listPatterns());

        // Two parts are joined with "and", which no subcommand reaches.
        Method reload = StatusCommand.class.getDeclaredMethod("reload", CommandContext.class, boolean.class, boolean.class, boolean.class, boolean.class);
        // setAccessible lets the test call the method whatever its access level, and passing null
        // as the target in invoke needs the method to be static.
        reload.setAccessible(true);
        reload.invoke(null, new CommandContext<>(t.server.createCommandSourceStack(), Map.of()), true, false, true, false);
        assertTrue(t.server.getConsoleMessages().contains("Reloading Status Hider whitelist and cache..."));
    }

    @Test
    void testShowsTheCleanedIpAndItsHash() {
        // cleanIp keeps this text as typed because it has several colons and no brackets. The
        // reply shows it in upper case, but the hash is taken of the lower-case text. The quotes
        // are needed because Brigadier accepts ':', '/' and '*' only inside a quoted string.
        assertEquals("[2001:db8::1] (2001:DB8::1) > " + "2001:db8::1".hashCode() + " (from unknown)", t.run("status_hider test \"2001:db8::1\""));
        // cleanIp drops everything up to the slash, then sees a single colon and drops the port,
        // which leaves 203.0.113.7.
        assertEquals("[/203.0.113.7:51234] (203.0.113.7) > 1392238757 (from unknown)", t.run("status_hider test \"/203.0.113.7:51234\""));
        // cleanIp cuts after the slash and takes the text inside the brackets, so the result and
        // its hash match the bare form.
        assertEquals("[host/[2001:db8::1]:51234] (2001:DB8::1) > " + "2001:db8::1".hashCode() + " (from unknown)",
                t.run("status_hider test \"host/[2001:db8::1]:51234\""));
    }

    @Test
    void aBrokenCommandPrintsTheErrorAndChangesNothing() throws IOException {
        // A subcommand without its argument, or one the dispatcher does not know, fails with
        // Brigadier's error text and writes nothing.
        assertTrue(t.run("status_hider whitelist").startsWith("Unknown or incomplete command"));
        assertTrue(t.run("status_hider nosuch").startsWith("Incorrect argument for command"));
        assertEquals("", t.file("status_hider_whitelist.txt"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void forgetSuggestsOnlinePlayersAndUnlistingSuggestsThePatterns() throws Exception {
        // Alice joins so she is online, and each list gets one pattern, so each argument has
        // exactly one candidate.
        t.join("Alice", IP);
        t.run("status_hider whitelist \"203.0.113.*\"");
        t.run("status_hider allowIP \"192.0.2.*\"");
        for (String[] c : new String[][] {{"forget", "profileOrIP", "Alice"}, {"unwhitelist", "pattern", "203.0.113.*"}, {"disallowIP", "pattern", "192.0.2.*"}}) {
            // Each row gives a subcommand, its argument name and the single suggestion expected;
            // the argument node is found by that path.
            var node = (RequiredArgumentBuilder<CommandSourceStack, ?>) t.server.getCommands().getDispatcher().findNode(List.of("status_hider", c[0], c[1]));
            var context = new CommandContext<>(t.server.createCommandSourceStack(), Map.of());
            // Empty input at offset 0 is what the user has before typing anything, and the whole
            // list must equal the one expected value.
            assertEquals(List.of(c[2]), node.getSuggestionsProvider().getSuggestions(context, new SuggestionsBuilder("", 0)).join().getList());
        }
    }
}
