/*
 * Stand-in for Minecraft's ServerPlayer: its name and UUID.
 */
package net.minecraft.server.level;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.players.NameAndId;

public class ServerPlayer {

    private final NameAndId nameAndId;

    public ServerPlayer(NameAndId nameAndId) {
        this.nameAndId = nameAndId;
    }

    public NameAndId nameAndId() {
        return nameAndId;
    }

    public UUID getUUID() {
        return nameAndId.id();
    }

    public Component getName() {
        return Component.literal(nameAndId.name());
    }
}
