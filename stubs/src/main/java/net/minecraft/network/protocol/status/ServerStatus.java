/*
 * Stand-in for Minecraft's ServerStatus, the answer to a status ping.
 */
package net.minecraft.network.protocol.status;

import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.server.players.NameAndId;

public record ServerStatus(Component description, Optional<Players> players, Optional<Version> version, Optional<Favicon> favicon, boolean enforcesSecureChat) {

    public record Players(int max, int online, List<NameAndId> sample) {
    }

    public record Version(String name, int protocol) {
    }

    public record Favicon(byte[] iconBytes) {
    }
}
