/*
 * Starts one server and checks that it holds all four stores, that their files exist in its
 * folder, and that the console answers the test command and the mod's game rules.
 */
package com.ralrivel.status_hider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class StartTest {

    @Test
    void startSetsTheFourStoresAndAnswersAtTheConsole() {
        TestServer t = new TestServer();
        IpCacheHolder holder = t.holder();
        assertNotNull(holder.getPlayerIpCache());
        assertNotNull(holder.getRequestMetrics());
        assertNotNull(holder.getIpWhitelist());
        assertNotNull(holder.getIpLimitList());
        for (String file : new String[] {"status_hider_ip_cache.txt", "status_hider_metrics.txt", "status_hider_whitelist.txt", "status_hider_limit_list.txt"})
            assertTrue(Files.exists(t.dir.resolve(file)), file);
        // The reply gives the input in brackets, the cleaned IP in parentheses, its hash after
        // ">", and the country, which is unknown here.
        assertEquals("[203.0.113.7] (203.0.113.7) > 1392238757 (from unknown)", t.run("status_hider test 203.0.113.7"));
        assertEquals("Gamerule status_hider:restrict_ping is now set to: true", t.run("gamerule status_hider:restrict_ping true"));
        assertTrue(t.server.getGameRules().get(StatusHider.RESTRICT_PING));
    }
}
