/*
 * Resolves an IP address to a country from CIDR ranges listed in countries.json files. Entry turns
 * address text into a 128-bit value held as four ints, mapping IPv4 into the IPv6 space, and
 * shifts it right so only network bits remain. computeFile stores each range, with trailing zero
 * bits stripped, in a four-level map keyed by those ints. getCountry then shifts a looked-up
 * address right one bit at a time until a key matches. The static INSTANCE starts from the local
 * file only, and reload or bootstrap swap in an instance that also reads the bundled resource;
 * each instance's map is immutable once built.
 */
package com.ralrivel.status_hider;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.loader.api.FabricLoader;

import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.Range;

public class CountryRangeHandler {

    /**
     * Holds a 128-bit value as four ints, with part1 the most significant, plus a prefix length in
     * size; values built by of are right-aligned, so only the network bits remain.
     */
    private record Entry(int part1, int part2, int part3, int part4, int size) {

        /**
         * Shifts right by amount bits, and the new size wraps modulo 128; for example, size 120
         * shifted by 8 becomes 0.
         */
        Entry shift(@Range(from = 0, to = 127) byte amount) {
            var p = shift(this.part1, this.part2, this.part3, this.part4, amount);
            return new Entry(p[0], p[1], p[2], p[3], (size + amount) % 128);
        }

        /**
         * Parses an address, which must carry a '/prefix' suffix when cidr is true; any parse
         * failure, such as a missing prefix or a bad number, yields null instead of throwing.
         */
        static @Nullable Entry of(String str, boolean cidr) {
            try {
                int size = 128;

                if (cidr) {
                    String[] arr = str.split("/");
                    size = Integer.parseInt(arr[1]);
                    str = arr[0];
                }

                // IPv4 addresses are mapped into the IPv6 space
                String[] arr2 = str.split(":", -1);
                // Fewer than three colon-separated pieces means there are no IPv6 groups, so the
                // text is treated as IPv4; the 96 added bits cover the '::ffff:' prefix, so a /24
                // range becomes size 120.
                if (arr2.length < 3) {
                    str = "::ffff:" + str;
                    arr2 = str.split(":");
                    size += 96;
                }

                List<String> list = new ArrayList<>();
                // Empty pieces mark where '::' compressed zeros. Pieces without dots become hex
                // groups tagged with 'x', while a dotted quad contributes one decimal token per
                // octet.
                for (var s : arr2) {
                    if (s.isEmpty()) {
                        list.add(s);
                        continue;
                    }

                    var arr3 = s.split("\\.");
                    if (arr3.length == 1) {
                        list.add("x" + s);
                        continue;
                    }

                    for (var x : arr3) {
                        list.add(x);
                    }
                }

                int[] p = new int[]{0, 0, 0, 0};
                int j = -1;
                // Each token fills 16 bits, two per int; for example, '::ffff:a.b.c.d' gives part1
                // 0, part2 0xFFFF, part3 a<<16|b and part4 c<<16|d, so every octet gets its own
                // 16-bit slot.
                for (int i = 0; i < list.size(); ) {
                    var s = list.get(i);
                    int n;
                    if (s.isEmpty()) {
                        // A '::' produces two adjacent empty tokens, and one is dropped so the
                        // pair counts as a single zero group.
                        if (i < list.size() - 1 && list.get(i + 1).isEmpty()) {
                            list.remove(i + 1);
                        }

                        j = i + 1;
                        n = 0;
                    } else if (s.charAt(0) == 'x') {
                        var x = s.substring(1);
                        n = x.isEmpty() ? 0 : Integer.parseInt(x, 16);
                    } else {
                        n = Integer.parseInt(s);
                    }

                    p[i >>> 1] = p[i >>> 1] << 16 | n;
                    if (++i >= 8) break;

                    // Right after the zero group, enough '0' tokens are inserted to bring the list
                    // to eight groups; for example, '1::2' has three tokens, so five zeros go in
                    // after the empty one.
                    if (j != -1) {
                        var ss = 8 - list.size();
                        for (var k = 0; k < ss; k++) {
                            list.add(j, "0");
                        }
                        j = -1;
                    }
                }

                // Drops the host bits by shifting them out. For a non-CIDR IPv4 string, size is
                // 224, so the byte cast gives a negative amount and shift leaves the value
                // unchanged.
                p = shift(p[0], p[1], p[2], p[3], (byte) (128 - size));

                return new Entry(p[0], p[1], p[2], p[3], size);
            } catch (Exception ignored) {
                return null;
            }
        }

        /**
         * Whole 32-bit words move first, then the remaining 1 to 31 bits carry from each higher
         * word into the next; the shifted pieces never overlap, so '+' acts like OR. An amount of
         * zero or below returns the input unchanged.
         */
        private static int[] shift(int part1, int part2, int part3, int part4, @Range(from = 0, to = 127) byte amount) {
            while (amount > 31) {
                part4 = part3;
                part3 = part2;
                part2 = part1;
                part1 = 0;

                amount -= 32;
            }

            if (amount > 0) {
                part4 = (part4 >>> amount) + (part3 << (32 - amount));
                part3 = (part3 >>> amount) + (part2 << (32 - amount));
                part2 = (part2 >>> amount) + (part1 << (32 - amount));
                part1 = part1 >>> amount;
            }

            return new int[]{part1, part2, part3, part4};
        }
    }

    public record Country(String name, String code) {
    }

    /**
     * Built with localOnly true, so this first instance holds only the local countries.json.
     */
    private static CountryRangeHandler INSTANCE = new CountryRangeHandler(true);

    /**
     * Four-level lookup keyed by part1 to part4 of a normalised range; the innermost value is the
     * country that owns that range.
     */
    private final Map<Integer, Map<Integer, Map<Integer, Map<Integer, Country>>>> map;

    /**
     * Expects a JSON object mapping each code to an object whose first key is the country name and
     * whose value is an array of CIDR strings; '__' in either place becomes 'unknown'.
     */
    private static void computeFile(Reader reader, Map<Integer, Map<Integer, Map<Integer, Map<Integer, Country>>>> map) {
        JsonObject obj = JsonParser.parseReader(reader).getAsJsonObject();
        AtomicInteger failed = new AtomicInteger(0);

        for (var code : obj.keySet()) {
            JsonObject inner = obj.getAsJsonObject(code);
            String countryName = inner.keySet().iterator().next();
            JsonArray arr = inner.getAsJsonArray(countryName);

            countryName = countryName.equals("__") ? "unknown" : countryName;
            code = code.equals("__") ? "unknown" : code;

            var country = new Country(countryName, code);
            for (var e : arr) {
                var entry = Entry.of(e.getAsString(), true);
                // The stripping stops at the first set low bit, and also when the value is zero or
                // only 0xFFFF in part3, so an all-zero range cannot shift forever.
                if (entry != null) {
                    // drop trailing zero bits so the key matches the shifted lookup
                    while ((entry.part4 & 0x01) == 0 && !(entry.part1 == 0 && entry.part2 == 0 && (entry.part3 == 0xFFFF || entry.part3 == 0) && entry.part4 == 0)) {
                        entry = entry.shift((byte) 1);
                    }

                    // putIfAbsent keeps the first country seen for a key. Because the local file
                    // is parsed before the bundled one, local ranges win on a clash.
                    map.computeIfAbsent(entry.part1, integer -> new HashMap<>())
                            .computeIfAbsent(entry.part2, integer -> new HashMap<>())
                            .computeIfAbsent(entry.part3, integer -> new HashMap<>())
                            .putIfAbsent(entry.part4, country);
                } else {
                    failed.incrementAndGet();
                }
            }
        }

        if (failed.get() > 0) {
            StatusHider.LOGGER.warn("[Status Hider] Failed to parse {} IP range entries", failed.get());
        }
    }

    /**
     * A failure while reading the local file is only logged, while a failure while reading the
     * bundled one aborts construction.
     */
    private CountryRangeHandler(boolean localOnly) {
        var map = new HashMap<Integer, Map<Integer, Map<Integer, Map<Integer, Country>>>>();

        // This relative path is resolved against the process working directory.
        File localFile = new File("countries.json");
        if (localFile.exists() && localFile.isFile() && localFile.canRead()) {
            try (var reader = new FileReader(localFile)) {
                computeFile(reader, map);
            } catch (Exception e) {
                StatusHider.LOGGER.error(e.getMessage(), e);
            }
        }

        // The bundled countries.json is read only outside the development environment and when
        // localOnly is false.
        if (!(FabricLoader.getInstance().isDevelopmentEnvironment() || localOnly)) {
            try (var reader = new InputStreamReader(StatusHider.class.getResourceAsStream(FabricLoader.getInstance().getModContainer(StatusHider.MOD_ID).get().findPath("countries.json").get().toString()))) {
                computeFile(reader, map);
            } catch (Exception e) {
                StatusHider.LOGGER.error(e.getMessage(), e);
                throw new IllegalStateException(e);
            }
        }

        // Once both files are parsed, every nesting level is frozen into an unmodifiable copy.
        map.replaceAll((k1, v1) -> {
            v1.replaceAll((k2, v2) -> {
                v2.replaceAll((k3, v3) -> Map.copyOf(v3));
                return Map.copyOf(v2);
            });
            return Map.copyOf(v1);
        });

        this.map = Map.copyOf(map);
    }

    /**
     * Tries every right shift from 0 to 127 bits and returns the first country whose key matches;
     * the byte counter ends the loop when it overflows to -128. Unparseable input or no match
     * gives null.
     */
    public @Nullable Country getCountry(String ip) {
        var entry = Entry.of(ip, false);
        if (entry != null) {
            for (byte b = 0; b >= 0; b++) {
                var a = entry.shift(b);
                var m1 = this.map.get(a.part1);
                if (m1 == null) continue;
                var m2 = m1.get(a.part2);
                if (m2 == null) continue;
                var m3 = m2.get(a.part3);
                if (m3 == null) continue;
                var country = m3.get(a.part4);
                if (country != null) return country;
            }
        }

        return null;
    }

    /**
     * Builds an instance with the bundled data only if none exists; otherwise it returns whatever
     * the last reload or the initial local-only build produced.
     */
    public static CountryRangeHandler getInstance() {
        if (INSTANCE == null) INSTANCE = new CountryRangeHandler(false);
        return INSTANCE;
    }

    public static void reload() {
        // Reads both files. A bundled-file failure throws IllegalStateException before the
        // assignment, so the previous instance stays in place.
        INSTANCE = new CountryRangeHandler(false);
    }

    /**
     * Holds one permit of Sem.LOCK while reloading and returns it in finally even if reload
     * throws; an interrupt while waiting becomes a RuntimeException, and no permit is taken.
     */
    public static void bootstrap() {
        try {
            Sem.LOCK.acquire(1);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        try {
            CountryRangeHandler.reload();
        } finally {
            Sem.LOCK.release(1);
        }
    }
}
