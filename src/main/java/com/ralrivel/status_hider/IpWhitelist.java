package com.ralrivel.status_hider;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * A file-backed set of IP patterns, one per line, where '*' stands for any run of characters and
 * everything else is literal. Serves as the IP whitelist and as the allowed-IP limit list.
 */
public class IpWhitelist extends FileBound {

    /**
     * Every read or write of the set synchronizes on the set itself.
     */
    private final Set<String> patterns;

    private IpWhitelist(Set<String> patterns, Path path) {
        super(path);
        this.patterns = patterns;
    }

    /**
     * Adds the pattern and saves. Returns false when it was already there.
     */
    public boolean whitelist(String pattern) {
        boolean changed;
        synchronized (patterns) {
            changed = patterns.add(pattern);
        }
        if (changed)
            save();
        return changed;
    }

    /**
     * Removes the pattern and saves. Returns false when it was not there.
     */
    public boolean unWhitelist(String pattern) {
        boolean changed;
        synchronized (patterns) {
            changed = patterns.remove(pattern);
        }
        if (changed)
            save();
        return changed;
    }

    public List<String> listPatterns() {
        synchronized (patterns) {
            return List.copyOf(patterns);
        }
    }

    public boolean isWhitelisted(SocketAddress address) {
        String ip = StatusHider.cleanIp(address.toString());
        return listPatterns().stream().anyMatch(pattern -> ip.matches(
                Arrays.stream(pattern.split("\\*", -1)).map(Pattern::quote).collect(Collectors.joining(".*"))));
    }

    @Override
    public void save() {
        fileLock.lock();
        try {
            Files.write(path, listPatterns());
        } catch (IOException e) {
            StatusHider.LOGGER.error(e.getMessage(), e);
        } finally {
            fileLock.unlock();
        }
    }

    /**
     * Blank lines are skipped. Throws a RuntimeException if the file can be neither read nor
     * created.
     */
    public static IpWhitelist loadOrCreate(Path path) {
        try {
            if (!Files.exists(path))
                Files.createFile(path);
            Set<String> patterns = new LinkedHashSet<>();
            for (String line : Files.readAllLines(path))
                if (!line.isBlank())
                    patterns.add(line.strip());
            return new IpWhitelist(patterns, path);
        } catch (IOException e) {
            throw new RuntimeException("Unable to load IP whitelist file " + path, e);
        }
    }

}
