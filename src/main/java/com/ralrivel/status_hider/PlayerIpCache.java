/*
 * Remembers which players connected from which IP hashes and persists that to a text file. Each
 * player is one Entry of name, UUID and hashes, shared by three maps keyed by hash, UUID and name;
 * every update runs under the cache monitor and keeps the three in step. The register and forget
 * methods change the maps and then call save, which rewrites the whole file outside that monitor
 * under fileLock. loadOrCreate builds an instance from the file, creating an empty one when the
 * file is absent.
 */
package com.ralrivel.status_hider;

import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

public class PlayerIpCache extends FileBound {

    /**
     * One instance is shared by every key of its ipHashes in cache, and by uuidMap and nameMap;
     * record equality compares the array by reference.
     */
    record Entry(String username, UUID uuid, int[] ipHashes) {
    }

    /**
     * Default for unknown hashes, so getUsernameForIpHash returns null rather than failing.
     */
    private static final Entry EMPTY = new Entry(null, null, null);

    /**
     * Maps each IP hash to its player's entry; its monitor also guards uuidMap and nameMap during
     * updates.
     */
    private final Map<Integer, Entry> cache;

    private final Map<UUID, Entry> uuidMap;
    private final Map<String, Entry> nameMap;

    /**
     * The secondary indexes take the first entry met for each UUID and each name, in the map's
     * iteration order.
     */
    private PlayerIpCache(Map<Integer, Entry> map, Path path) {
        super(path);
        this.cache = new HashMap<>(map);
        this.uuidMap = new HashMap<>();
        this.nameMap = new HashMap<>();
        map.forEach((ipHash, e) -> {
            uuidMap.putIfAbsent(e.uuid, e);
            nameMap.putIfAbsent(e.username, e);
        });
    }

    public boolean isIpUnknown(int ipHash) {
        return !cache.containsKey(ipHash);
    }

    public String getUsernameForIpHash(int ipHash) {
        return cache.getOrDefault(ipHash, EMPTY).username;
    }

    /**
     * Does nothing for a hash already in cache. A new UUID gets a fresh entry; a known UUID gets a
     * copy with the hash appended, and every old key still pointing at the old entry moves to the
     * copy so all keys share one instance. The file is saved after leaving the lock, and only when
     * something changed.
     */
    public void registerPlayer(int ipHash, ServerPlayer player) {
        boolean known;
        synchronized (cache) {
            known = cache.containsKey(ipHash);
            if (known) {
                return;
            }

            var uuid = player.getUUID();

            if (!uuidMap.containsKey(uuid)) {
                var entry = new Entry(player.getName().getString(), uuid, new int[] {ipHash});
                cache.put(ipHash, entry);
                uuidMap.put(uuid, entry);
                nameMap.put(entry.username, entry);
            } else {
                var e = uuidMap.get(uuid);

                // The entry may already list the hash even though cache lacks it; in that case
                // nothing is added and no save happens.
                if (StatusHider.arrayContains(e.ipHashes, ipHash)) {
                    uuidMap.put(uuid, e);
                    known = true;
                } else {
                    int[] ipHashes = Arrays.copyOf(e.ipHashes, e.ipHashes.length + 1);
                    ipHashes[e.ipHashes.length] = ipHash;
                    var e2 = new Entry(e.username, uuid, ipHashes);
                    cache.put(ipHash, e2);
                    uuidMap.put(uuid, e2);
                    nameMap.put(e.username, e2);
                    for (var key : e.ipHashes) if (e == cache.get(key)) cache.put(key, e2);
                }
            }
        }
        if (!known) {
            save();
        }
    }

    /**
     * Returns 0 when the hash is already known, 1 when the name is known and the hash is appended to
     * that entry, and 2 for a new entry with a fresh random UUID. The file is not saved when the
     * hash was already known.
     */
    public int registerVirtual(int ipHash, String name) {
        boolean known, nameKnown; int r;
        synchronized (cache) {
            known = cache.containsKey(ipHash);
            nameKnown = nameMap.containsKey(name);
            if (known || nameKnown) {
                if (nameKnown && !known) {
                    var e = nameMap.get(name);

                    int[] ipHashes = Arrays.copyOf(e.ipHashes, e.ipHashes.length + 1);
                    ipHashes[e.ipHashes.length] = ipHash;
                    var e2 = new Entry(e.username, e.uuid, ipHashes);
                    // Unlike registerPlayer, every hash in the extended array is pointed at the
                    // new entry, including hashes that another entry held.
                    for (var key : ipHashes) cache.put(key, e2);
                    uuidMap.put(e2.uuid, e2);
                    nameMap.put(e2.username, e2);

                    r = 1;
                } else {
                    r = 0;
                }
            } else {
                UUID uuid;
                while (uuidMap.containsKey(uuid = UUID.randomUUID()));
                var entry = new Entry(name, uuid, new int[] {ipHash});
                cache.put(ipHash, entry);
                uuidMap.put(uuid, entry);
                nameMap.put(name, entry);
                r = 2;
            }
        }
        if (!known) {
            save();
        }
        return r;
    }

    /**
     * Returns how many entries were removed. Without an online player, the argument is tried first
     * as an IP, cleaned with StatusHider.cleanIp and hashed with String.hashCode, then as a name,
     * so up to two different entries can go. With an online player, only its UUID is used and the
     * string is ignored.
     */
    public int forgetPlayerOrIp(String player, @Nullable ServerPlayer serverPlayer) {
        int r = 0; boolean removed = false;

        if (serverPlayer == null) {
            int ipHash = StatusHider.cleanIp(player).hashCode();
            synchronized (cache) {
                Entry e;
                // Removing the matched key first and then all its hashes drops every key of that
                // player; the name lookup that follows finds nothing if it named the same entry.
                if ((e = cache.remove(ipHash)) != null) {
                    r ++; removed = true;
                    for (int ip : e.ipHashes) cache.remove(ip);
                    uuidMap.remove(e.uuid);
                    nameMap.remove(e.username);
                }
                if ((e = nameMap.remove(player)) != null) {
                    r ++; removed = true;
                    for (int ip : e.ipHashes) cache.remove(ip);
                    uuidMap.remove(e.uuid);
                }
            }
        } else synchronized (cache) {
            var uuid = serverPlayer.getUUID();
            Entry e;
            if ((e = uuidMap.remove(uuid)) != null) {
                r ++; removed = true;
                for (int ip : e.ipHashes) cache.remove(ip);
                nameMap.remove(e.username);
            }
        }

        if (removed) {
            save();
        }

        return r;
    }

    /**
     * Rewrites the whole file, since FileWriter truncates on open; each distinct entry becomes
     * 'username;uuid;hash,hash', with newlines only between lines. The values are copied under the
     * cache lock so the writing does not block updates, while fileLock keeps saves from
     * interleaving. IO errors are logged, not thrown.
     */
    @Override
    public void save() {
        fileLock.lock();
        try (var stream = new FileWriter(path.toFile())) {
            stream.write("");

            Set<Entry> entries;
            synchronized (cache) {
                // The set collapses keys that share one entry instance into a single line.
                entries = new HashSet<>(cache.values());
            }

            var remaining = entries.size();
            for (var entry : entries) {
                stream.append(entry.username).append(';').append(entry.uuid.toString()).append(';').append(String.join(",", Arrays.stream(entry.ipHashes).mapToObj(String::valueOf).toArray(String[]::new)));
                if (--remaining != 0) stream.append('\n');
            }

            stream.flush();
        } catch (IOException e) {
            StatusHider.LOGGER.error(e.getMessage(), e);
        } finally {
            fileLock.unlock();
        }
    }

    /**
     * Loads the file when it exists and falls back to createFile if loading reports failure;
     * otherwise it creates an empty file. Either way, the result is bound to path.
     */
    public static PlayerIpCache loadOrCreate(Path path) {
        if (Files.exists(path)) {
            return loadFile(path)
                    .or(() -> Optional.of(createFile(path)))
                    .map(map -> new PlayerIpCache(map, path))
                    .get();
        }

        return new PlayerIpCache(createFile(path), path);
    }

    /**
     * Parses 'name;uuid;hashes' lines, logging and skipping malformed ones instead of failing. The
     * counter i starts at zero and rises exactly once per line, so warnings name the line index.
     */
    private static Optional<Map<Integer, Entry>> loadFile(Path path) {
        try (var stream = Files.lines(path)) {
            Map<Integer, Entry> map = new HashMap<>();
            AtomicInteger i = new AtomicInteger();

            stream.forEach(l -> {
                int p = l.indexOf(';');
                // At least 23 characters must follow the first ';'.
                if (p < 0 || p >= l.length() - 23) {
                    StatusHider.LOGGER.warn("Unable to parse IP cache line {}: missing or invalid ';' position.\n{}", i.getAndIncrement(), l);
                    return;
                }
                String nm = l.substring(0, p);
                String sub = l.substring(p + 1);

                p = sub.indexOf(';');
                // A second ';' must exist and must not be the last character, which leaves a
                // non-empty hash list.
                if (p < 0 || p >= sub.length() - 1) {
                    StatusHider.LOGGER.warn("Unable to parse IP cache line {}: missing or invalid second ';' position.\n{}", i.getAndIncrement(), l);
                    return;
                }

                String str;
                UUID uuid;
                {
                    String uid = sub.substring(0, p);
                    try {
                        uuid = UUID.fromString(uid);
                    } catch (IllegalArgumentException e) {
                        StatusHider.LOGGER.warn("Unable to parse IP cache line {}: non-conform UUID format {}.\n{}", i.getAndIncrement(), uid, l, e);
                        return;
                    }

                    str = sub.substring(p + 1);
                }

                // Unparseable hashes are dropped one by one with a warning. The set also removes
                // duplicates, so the order in ha follows the set, not the file.
                var arr = str.split(",");
                var ipHashes = Arrays.stream(arr)
                        .map(string -> {
                            try {
                                return Integer.parseInt(string);
                            } catch (NumberFormatException e) {
                                StatusHider.LOGGER.warn("Error parsing IP cache line {}: couldn't parse IP hash from {}.\n{}", i.get(), string, l);
                                return null;
                            }
                        })
                        .filter(Objects::nonNull)
                        .collect(Collectors.toSet());

                if (ipHashes.isEmpty()) {
                    StatusHider.LOGGER.warn("Ignoring IP cache line {}: empty or none parsable IP hashes.\n{}", i.getAndIncrement(), l);
                    return;
                }

                var ha = new int[ipHashes.size()];
                p = 0;
                for (int j : ipHashes) ha[p ++] = j;

                var entry = new Entry(nm, uuid, ha);
                // A hash listed on two lines stays mapped to the entry from the first of them.
                for (var ip : ha) map.putIfAbsent(ip, entry);
                i.incrementAndGet();
            });

            return Optional.of(map);
        } catch (FileNotFoundException e) {
            return Optional.empty();
        } catch (IOException e) {
            StatusHider.LOGGER.error(e.getMessage(), e);
            return Optional.empty();
        }
    }

    /**
     * Creates an empty file and starts with no entries; any IOException, including one for a file
     * that already exists, becomes a RuntimeException naming the path.
     */
    private static Map<Integer, Entry> createFile(Path path) {
        try {
            Files.createFile(path);
            return new HashMap<>();
        } catch (IOException e) {
            throw new RuntimeException("Unable to create IP cache file " + path, e);
        }
    }

}
