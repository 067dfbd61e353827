/*
 * Wraps both legacy server-list response builders called from channelRead, so that each legacy
 * ping to a dedicated server is checked against the allowed-IP list, the known-IP cache and the IP
 * whitelist before any reply is built. Both wrappers pass their own limited string to one shared
 * helper. The helper either throws to refuse the ping, returns that limited string instead of the
 * real response, or falls through to the vanilla builder.
 */
package com.ralrivel.status_hider.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.ralrivel.status_hider.IpCacheHolder;
import com.ralrivel.status_hider.StatusHider;

import io.netty.channel.ChannelHandlerContext;

import java.net.SocketAddress;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerInfo;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.network.LegacyQueryHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(LegacyQueryHandler.class)
public abstract class LegacyQueryHandlerMixin {

    @Unique
    private static final String LIMITED = "";

    @Unique
    private static final String LIMITED_1_2 = "";

    @WrapOperation(method = "channelRead", at = @At(value = "INVOKE", target = "Lnet/minecraft/server/network/LegacyQueryHandler;createVersion1Response(Lnet/minecraft/server/ServerInfo;)Ljava/lang/String;"))
    private String sh_legacyQueryHandler(ServerInfo server, Operation<String> original, @Local(argsOnly = true) ChannelHandlerContext ctx) {
        return legacyQueryResponseHandler(server, original, ctx, LIMITED);
    }

    @WrapOperation(method = "channelRead", at = @At(value = "INVOKE", target = "Lnet/minecraft/server/network/LegacyQueryHandler;createVersion0Response(Lnet/minecraft/server/ServerInfo;)Ljava/lang/String;"))
    private String sh_legacyQueryHandlerFor1_2(ServerInfo server, Operation<String> original, @Local(argsOnly = true) ChannelHandlerContext ctx) {
        return legacyQueryResponseHandler(server, original, ctx, LIMITED_1_2);
    }

    /**
     * The checks run in a fixed order. The allowed-IP rule comes first and ignores the whitelist,
     * while the whitelist exempts an address from RESTRICT_PING and from data reduction. A server
     * that is not a DedicatedServer fails the cast, and the swallowed ClassCastException leads to
     * the vanilla response.
     */
    @Unique
    private static String legacyQueryResponseHandler(ServerInfo server, Operation<String> original, ChannelHandlerContext ctx, String limited) {
        try {
            MinecraftServer minecraftServer = (DedicatedServer) server;
            IpCacheHolder holder = (IpCacheHolder) minecraftServer;
            SocketAddress address = ctx.channel().remoteAddress();
            String cleanedAddress = StatusHider.cleanIp(address.toString());
            boolean local = StatusHider.isLocal(address);
            boolean allowed = holder.getIpLimitList().isWhitelisted(address);
            // The catch below takes only ClassCastException, so this throw leaves the method
            // without building any reply.
            if (((minecraftServer.getGameRules().get(StatusHider.LIMIT_ALLOWED_IP)) && !(local || allowed)))
                throw new RuntimeException();
            // Local addresses count as known without a cache lookup, and the cache is keyed by the
            // hashCode of the cleaned address string.
            boolean isIpKnown = local || !holder.getPlayerIpCache().isIpUnknown(cleanedAddress.hashCode());
            boolean whitelisted = holder.getIpWhitelist().isWhitelisted(address);

            if ((minecraftServer.getGameRules().get(StatusHider.RESTRICT_PING)) && !isIpKnown && !whitelisted)
                throw new RuntimeException();

            boolean doLimit = false;
            if (!whitelisted) {
                // Example: with UNKNOWN_IP, a non-local address that is absent from the cache and
                // not whitelisted sets doLimit true and gets the limited string. Any unlisted enum
                // value keeps the full reply.
                doLimit = switch (minecraftServer.getGameRules().get(StatusHider.REDUCE_PING_DATA)) {
                    case ALL -> true;
                    case UNKNOWN_IP -> !isIpKnown;
                    case BANNED_IP -> minecraftServer.getPlayerList().getIpBans().isBanned(address);
                    case UNKNOWN_OR_BANNED_IP -> minecraftServer.getPlayerList().getIpBans().isBanned(address) || !isIpKnown;
                    default -> false;
                };
            }

            if (doLimit) {
                return limited;
            }
        } catch(ClassCastException ignored) {}


        return original.call(server);
    }
}
