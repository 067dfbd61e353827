/*
 * Exposes the private status field of the vanilla status listener so the handshake mixin can read
 * the ServerStatus it would send.
 */
package com.ralrivel.status_hider.mixin;

import net.minecraft.network.protocol.status.ServerStatus;
import net.minecraft.server.network.ServerStatusPacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ServerStatusPacketListenerImpl.class)
public interface ServerQueryNetworkHandlerAccessor {
    @Accessor("status")
    ServerStatus getStatus();
}
