/*
 * Counts, per hashed client IP, how many status pings, login attempts and banned attempts it has
 * made, and mirrors the counters to a text file. Each increment replaces that IP's immutable Entry
 * while holding the map's lock, then rewrites the whole file through save. save snapshots the map
 * and writes one 'hash;ping;login;banned' line per entry. loadOrCreate builds the instance from
 * that file, skipping malformed or duplicate lines, or creates an empty file when none exists; the
 * path and fileLock come from FileBound.
 */
package com.ralrivel.status_hider;

import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.net.SocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import net.minecraft.network.Connection;

import org.jetbrains.annotations.NotNull;

public class RequestMetrics extends FileBound {

    /**
     * Keyed by IP hash, and each Entry repeats its key as ipHash. Every access to the map in this
     * class synchronizes on it, because HashMap is not thread-safe.
     */
    private final Map<Integer, Entry> metrics;

    /**
     * Immutable record of one IP's counters, so updates build a new Entry rather than changing
     * fields. toString is what the duplicate-line warning in loadFile prints.
     */
    record Entry(int ipHash, int pingAttempts, int loginAttempts, int bannedAttempts) {

        @Override
        public @NotNull String toString() {
            return "{ipHash=" + ipHash + ", pingAttempts=" + pingAttempts + ", loginAttempts=" + loginAttempts + ", bannedAttempts=" + bannedAttempts + "}";
        }
    }

    private RequestMetrics(Map<Integer, Entry> map, Path path) {
        super(path);
        // Copies the given map so the instance owns a mutable map of its own.
        this.metrics = new HashMap<>(map);
    }

    /**
     * The overloads narrow a connection to its remote address, then to its string form, then to a
     * hash from StatusHider.getHash; the int overload does the counting.
     */
    public int incrementPingAndGet(Connection connection) {
        return incrementPingAndGet(connection.getRemoteAddress());
    }

    public int incrementPingAndGet(SocketAddress address) {
        return incrementPingAndGet(address.toString());
    }

    public int incrementPingAndGet(String address) {
        return incrementPingAndGet(StatusHider.getHash(address));
    }

    /**
     * compute creates an entry with one ping for an unseen hash, or copies the existing entry with
     * pingAttempts plus one; e.g. an entry with 4 pings becomes 5 and 5 is returned. The count is
     * read inside the lock, so another thread's increment cannot change the returned value.
     */
    public int incrementPingAndGet(int ipHash) {
        int r;
        synchronized (metrics) {
            r = metrics.compute(ipHash, (i, e) ->
                e == null ? new Entry(i, 1, 0, 0) :
                        new Entry(i, e.pingAttempts + 1, e.loginAttempts, e.bannedAttempts)
            ).pingAttempts;
        }
        // Saving after the map lock is released lets other increments proceed while the file is
        // written; every call rewrites the whole file.
        save();
        return r;
    }

    /**
     * Same pattern as the ping counter, but a new entry starts at one login and the login count is
     * returned.
     */
    public int incrementLoginAndGet(int ipHash) {
        int r;
        synchronized (metrics) {
            r = metrics.compute(ipHash, (i, e) ->
                e == null ? new Entry(i, 0, 1, 0) :
                        new Entry(i, e.pingAttempts, e.loginAttempts + 1, e.bannedAttempts)
            ).loginAttempts;
        }
        save();
        return r;
    }

    public int incrementBannedAndGet(SocketAddress address) {
        // Hashes the cleaned IP string with String.hashCode, the same key the clearMetrics command
        // computes, rather than going through StatusHider.getHash.
        return incrementBannedAndGet(StatusHider.cleanIp(address.toString()).hashCode());
    }

    public int incrementBannedAndGet(int ipHash) {
        int r;
        synchronized (metrics) {
            r = metrics.compute(ipHash, (i, e) ->
                            e == null ? new Entry(i, 0, 0, 1) :
                                    new Entry(i, e.pingAttempts, e.loginAttempts, e.bannedAttempts + 1)
                    ).bannedAttempts;
        }
        save();
        return r;
    }

    /**
     * Returns 1 when an entry for the hash existed and was removed, and 0 otherwise. The file is
     * rewritten only when something was removed.
     */
    public int clear(int ipHash) {
        boolean changed;
        synchronized (metrics) {
            var e = metrics.remove(ipHash);
            changed = e != null;
        }
        if (changed)
            save();
        return changed ? 1 : 0;
    }

    @Override
    public void save() {
        // fileLock keeps writers of the file one at a time. The map is locked only long enough to
        // copy its values, so increments are not held up by the write. Write errors are logged
        // and the in-memory counters are kept.
        fileLock.lock();
        // FileWriter without append mode truncates the file first, so after each save the file
        // holds only the current snapshot.
        try (FileWriter writer = new FileWriter(path.toFile())) {
            writer.write("");
            Set<Entry> set;
            synchronized (metrics) {
                set = new HashSet<>(metrics.values());
            }
            // Counts down the remaining entries so a newline separates lines but none follows the
            // last one; e.g. with 3 entries, newlines follow only the first two.
            int i = set.size();
            for (Entry e : set) {
                writer.append(String.valueOf(e.ipHash))
                        .append(';')
                        .append(String.valueOf(e.pingAttempts))
                        .append(';')
                        .append(String.valueOf(e.loginAttempts))
                        .append(';')
                        .append(String.valueOf(e.bannedAttempts));
                if (--i != 0)
                    writer.append('\n');
            }
            writer.flush();
        } catch (IOException e) {
            StatusHider.LOGGER.error(e.getMessage(), e);
        } finally {
            fileLock.unlock();
        }
    }

    /**
     * If the file exists but loadFile yields nothing, it falls back to createFile and an empty
     * map; otherwise it builds the instance from the parsed map. A missing file is created and the
     * instance starts empty.
     */
    public static RequestMetrics loadOrCreate(Path path) {
        if (Files.exists(path))
            return loadFile(path)
                    .or(() -> Optional.of(createFile(path)))
                    .map(map -> new RequestMetrics(map, path))
                    .get();
        else
            return new RequestMetrics(createFile(path), path);
    }

    private static Optional<Map<Integer, Entry>> loadFile(Path path) {
        try (Stream<String> lines = Files.lines(path)) {
            // Using a stream ensures that the file input stream
            // is properly closed after the content has been read
            Map<Integer, Entry> map = new HashMap<>();
            // Atomic only so the lambda can update a counter. It holds the zero-based number of
            // the line being parsed, and every branch increments it exactly once, so warnings name
            // the right line.
            AtomicInteger lineCount = new AtomicInteger();
            lines.forEach(line -> {
                int i = line.indexOf(';');
                // Expects 'hash;ping;login;banned'. The first ';' must leave at least five
                // characters after it, the minimum for three one-digit numbers and two separators;
                // e.g. '7;0;1;0' has i=1 and length 7, and 1 < 2 passes.
                if (i < 0 || i >= line.length() - 5) {
                    StatusHider.LOGGER.warn("Unable to parse Request Metrics line {}: missing or invalid ';' position.\n{}",
                            lineCount.getAndIncrement(), line);
                    return;
                }
                String current = line.substring(0, i);
                int ipHash;
                try {
                    ipHash = Integer.parseInt(current);
                } catch (NumberFormatException e) {
                    StatusHider.LOGGER.warn("Unable to parse Request Metrics line {}: couldn't parse IP hash from {}.\n{}",
                            lineCount.getAndIncrement(), current, line);
                    return;
                }

                String sub = line.substring(i + 1);
                i = sub.indexOf(';');

                // From here i indexes within sub, the text after the previous separator.
                if (i < 0 || i >= line.length() - 3) {
                    StatusHider.LOGGER.warn("Unable to parse Request Metrics line {}: missing or invalid ':' position.\n{}",
                            lineCount.getAndIncrement(), line);
                    return;
                }
                current = sub.substring(0, i);
                int ping;
                try {
                    ping = Integer.parseInt(current);
                } catch (NumberFormatException e) {
                    StatusHider.LOGGER.warn("Unable to parse Request Metrics line {}: couldn't parse ping attempts from {}.\n{}",
                            lineCount.getAndIncrement(), current, line);
                    return;
                }

                sub = sub.substring(i + 1);
                i = sub.indexOf(';');
                if (i < 0 || i >= line.length() - 1) {
                    StatusHider.LOGGER.warn("Unable to parse Request Metrics line {}: missing or invalid ':' position.\n{}",
                            lineCount.getAndIncrement(), line);
                    return;
                }
                current = sub.substring(0, i);
                int login;
                try {
                    login = Integer.parseInt(current);
                } catch (NumberFormatException e) {
                    StatusHider.LOGGER.warn("Unable to parse Request Metrics line {}: couldn't parse login attempts from {}.\n{}",
                            lineCount.getAndIncrement(), current, line);
                    return;
                }
                // The rest of the line is the banned count, so any further ';' field makes
                // parseInt fail and the line is skipped.
                sub = sub.substring(i + 1);

                int banned;

                try {
                    banned = Integer.parseInt(sub);
                } catch (NumberFormatException e) {
                    StatusHider.LOGGER.warn("Unable to parse Request Metrics line {}: couldn't parse banned attempts from {}.\n{}",
                            lineCount.getAndIncrement(), sub, line);
                    return;
                }
                Entry e = new Entry(ipHash, ping, login, banned);
                // The first entry for a hash wins; later duplicates are only logged.
                if (map.containsKey(ipHash)) {
                    StatusHider.LOGGER.warn("Duplicate Request Metrics entries for IP hash {} at line {}: {} and {}. Keeping the former.\n{}",
                            ipHash, lineCount.getAndIncrement(), map.get(ipHash), e, line);
                } else {
                    lineCount.getAndIncrement();
                    map.put(ipHash, e);
                }
            });
            // Lines that failed to parse are dropped, so a partly corrupt file still loads.
            return Optional.of(map);
        } catch (FileNotFoundException ignored) {
            return Optional.empty();
        } catch (IOException e) {
            StatusHider.LOGGER.error(e.getMessage(), e);
            return Optional.empty();
        }
    }

    /**
     * Creates a new empty file and returns an empty map for it. Any IOException from
     * Files.createFile is rethrown unchecked, so loading stops with an error.
     */
    private static Map<Integer, Entry> createFile(Path path) {
        Map<Integer, Entry> map = new HashMap<>();
        try {
            Files.createFile(path);
        } catch (IOException e) {
            throw new RuntimeException("Unable to create request metrics file " + path, e);
        }
        return map;
    }

}
