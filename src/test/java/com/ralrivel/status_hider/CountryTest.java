package com.ralrivel.status_hider;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The local countries.json stands in the working folder; the bundled one is read only outside a
 * development environment.
 */
class CountryTest {

    private static final Path LOCAL = Path.of("countries.json");

    private final TestServer t = new TestServer();

    private String country(String ip) {
        String answer = t.run("status_hider test \"" + ip + "\"");
        return answer.substring(answer.indexOf("(from ") + 6, answer.length() - 1);
    }

    @AfterEach
    void removeLocalFile() throws IOException {
        Files.deleteIfExists(LOCAL);
        CountryRangeHandler.reload();
    }

    @Test
    void testNamesTheCountryFromTheLocalFile() throws IOException {
        Files.writeString(LOCAL, "{\"TL\": {\"Testland\": [\"203.0.113.0/24\", \"2001:4860::/32\"]}}");
        assertEquals("unknown", country("203.0.113.7"));
        t.run("status_hider reload countries");
        assertEquals("Testland", country("203.0.113.7"));
        assertEquals("Testland", country("2001:4860:0:0:0:0:0:8888"));
        assertEquals("Testland", country("2001:4860::8888"));
    }

    @Test
    void rangeRules() throws IOException {
        Files.writeString(LOCAL, """
                {"WL": {"Wideland": ["198.0.0.0/8", "2001:db8::/32", "not-a-cidr"]},
                 "NL": {"Narrowland": ["198.51.100.0/24", "2001:db8:1::/48"]},
                 "OL": {"Oneland": ["2001:db8::1/128"]}}""");
        t.run("status_hider reload countries");
        // The most specific range first, in IPv4 and in IPv6; the malformed entry is skipped.
        assertEquals("Narrowland", country("198.51.100.7"));
        assertEquals("Wideland", country("198.52.0.1"));
        assertEquals("Narrowland", country("2001:db8:1::5"));
        assertEquals("Wideland", country("2001:db8:2::5"));
        // "::" stands for the zero groups it replaces, and no more.
        assertEquals("Oneland", country("2001:db8:0:0:0:0:0:1"));
        assertEquals("Wideland", country("2001:db8:0:1::"));
        assertEquals("unknown", country("203.0.113.7"));
        assertEquals("unknown", country("2a00::1"));
    }
}
