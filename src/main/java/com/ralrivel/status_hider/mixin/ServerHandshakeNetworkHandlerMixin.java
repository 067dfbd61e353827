/*
 * Intercepts the handshake to filter status pings and to count login attempts per IP. Within
 * handleIntention, one wrapper disconnects and counts restricted pings before the outbound
 * protocol switch. A second wrapper repeats the same checks before the status listener is
 * installed, then installs a listener whose status may lack players, MOTD and version. A hook in
 * beginLogin counts logins from addresses missing from the player IP cache. Ping and login counts
 * both feed checkForAutoIpBan, which bans an IP once its count reaches the AUTO_BAN_IP threshold.
 */
package com.ralrivel.status_hider.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.ralrivel.status_hider.CountryRangeHandler;
import com.ralrivel.status_hider.IpCacheHolder;
import com.ralrivel.status_hider.Sem;
import com.ralrivel.status_hider.StatusHider;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.Connection;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.PacketListener;
import net.minecraft.network.ProtocolInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.handshake.ClientIntentionPacket;
import net.minecraft.network.protocol.status.ServerStatus;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerHandshakePacketListenerImpl;
import net.minecraft.server.network.ServerStatusPacketListenerImpl;
import net.minecraft.server.players.IpBanListEntry;
import net.minecraft.server.players.NameAndId;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerHandshakePacketListenerImpl.class)
public abstract class ServerHandshakeNetworkHandlerMixin {

    @Shadow @Final private MinecraftServer server;

    @Shadow @Final private Connection connection;

    @WrapOperation(method = "handleIntention", at = @At(value = "INVOKE", target = "Lnet/minecraft/network/Connection;setupOutboundProtocol(Lnet/minecraft/network/ProtocolInfo;)V"))
    public void onStatusHandshakeHandler(Connection instance, ProtocolInfo<?> newState, Operation<Void> original) {
        IpCacheHolder holder = (IpCacheHolder) server;

        // log keeps the message of the last matching rule, so the unknown-IP text wins when both
        // rules match. Its three placeholders take the address, the country name and the ping
        // count.
        String log = "";
        boolean restricted = false;

        if (server.getGameRules().get(StatusHider.LIMIT_ALLOWED_IP) && !StatusHider.isLocal(instance) && !holder.getIpLimitList().isWhitelisted(this.connection.getRemoteAddress())) {
            log = "[Status Hider] Force-disconnecting ping request from non-allowed IP {} - {}. [{}]";
            restricted = true;
        }

        if (StatusHider.isUnknown(holder, instance) && server.getGameRules().get(StatusHider.RESTRICT_PING)) {
            log = "[Status Hider] Force-disconnecting ping request from unknown IP {} - {}. [{}]";
            restricted = true;
        }

        if (restricted) {
            int incrementedPings = holder.getRequestMetrics().incrementPingAndGet(instance);
            String ip = StatusHider.getRemoteAddress(instance);
            String countryName;
            String countryCode;
            // When Sem.LOCK has no free permit, the lookup is skipped and a loading label is used
            // instead of waiting for the country ranges.
            if (Sem.LOCK.availablePermits() == 0) {
                countryName = "unknown [loading ranges]";
                countryCode = countryName;
            } else {
                CountryRangeHandler.Country country = CountryRangeHandler.getInstance().getCountry(ip);
                countryName = country == null ? "unknown" : country.name();
                countryCode = country == null ? "unknown" : country.code();
            }

            // With logIPs off, only the address hash is logged, for example "12345" instead of "ip
            // (12345)".
            if (server.getGameRules().get(StatusHider.LOG_RESTRICTED_PING))
                StatusHider.LOGGER.info(log, server.logIPs() ? ip + " (" + ip.hashCode() + ")" : ip.hashCode(), countryName, incrementedPings);

            // The original setupOutboundProtocol call is skipped on this path, so the connection
            // closes without the protocol switch.
            instance.disconnect(
                    new DisconnectionDetails(Component.translatableWithFallback("status_hider.force_disconnect", "Force-disconnected by the Server"))
            );

            int autoBanThreshold = server.getGameRules().get(StatusHider.AUTO_BAN_IP);

            checkForAutoIpBan(ip, incrementedPings, autoBanThreshold, countryCode);
        }
        else {
            original.call(instance, newState);
        }
    }


    /**
     * Unlike the wrapper above, this one neither counts nor logs. It disconnects and returns
     * without calling the original, so no status listener gets installed.
     */
    @WrapOperation(
            method = "handleIntention",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/network/Connection;setupInboundProtocol(Lnet/minecraft/network/ProtocolInfo;Lnet/minecraft/network/PacketListener;)V")
    )
    private <T extends PacketListener> void onStatusHandshakeHandler(Connection instance, ProtocolInfo<T> state, T packetListener, Operation<Void> original) {
        String ip = StatusHider.cleanIp(instance.getLoggableAddress(true));
        IpCacheHolder holder = (IpCacheHolder) server;

        if (server.getGameRules().get(StatusHider.LIMIT_ALLOWED_IP) && !StatusHider.isLocal(this.connection) && !holder.getIpLimitList().isWhitelisted(this.connection.getRemoteAddress())) {
            instance.disconnect(
                    new DisconnectionDetails(Component.translatableWithFallback("status_hider.force_disconnect", "Force-disconnected by the Server"))
            );
            return;
        }

        boolean isUnknown = StatusHider.isUnknown(holder, this.connection);
        // The whitelist does not exempt an address from the two disconnect checks here, only from
        // the data reduction below.
        boolean isIpWhitelisted = holder.getIpWhitelist().isWhitelisted(instance.getRemoteAddress());
        if (server.getGameRules().get(StatusHider.RESTRICT_PING) && isUnknown) {
            instance.disconnect(
                    new DisconnectionDetails(Component.translatableWithFallback("status_hider.force_disconnect", "Force-disconnected by the Server"))
            );
            return;
        }

        // The cast requires the incoming listener to be a ServerStatusPacketListenerImpl. Its
        // status is read only as the source for the rebuilt reply.
        ServerStatus data = ((ServerQueryNetworkHandlerAccessor)packetListener).getStatus();
        String motd =  server.getMotd();
        ServerStatus.Players players = data.players().orElse(null);
        ServerStatus.Version version = data.version().orElse(null);
        boolean secureChatEnforced = data.enforcesSecureChat();

        if (server.getGameRules().get(StatusHider.ENABLE_FANCY_MOTD)) {
            motd = StatusHider.fancyMotd(server, holder, ip);
        }

        boolean doLimit = false;
        if (!isIpWhitelisted) {
            doLimit = switch (server.getGameRules().get(StatusHider.REDUCE_PING_DATA)) {
                case ALL -> true;
                case UNKNOWN_IP -> isUnknown;
                case BANNED_IP -> server.getPlayerList().getIpBans().isBanned(instance.getRemoteAddress());
                case UNKNOWN_OR_BANNED_IP -> server.getPlayerList().getIpBans().isBanned(instance.getRemoteAddress()) || isUnknown;
                default -> false;
            };
        }


        // A limited reply shows 0 of 0 players with five placeholder sample entries holding random
        // UUIDs, and it has no version. Its null MOTD becomes an empty component through
        // nullToEmpty.
        if (doLimit) {
            List<NameAndId> sample = new ArrayList<>();
            for (int i=0; i< 5; i++){
                sample.add(new NameAndId(UUID.randomUUID(), ""));
            }

            players = new ServerStatus.Players(0, 0, sample);
            motd = null;
            version = null;
            secureChatEnforced = true;
        }

        // The favicon is always carried over from the original status, while secure chat is forced
        // true only in limited replies.
        data =
                new ServerStatus(
                        Component.nullToEmpty(motd),
                        Optional.ofNullable(players),
                        Optional.ofNullable(version),
                        data.favicon(),
                        secureChatEnforced
                );

        // A new listener built from the rebuilt status replaces the one passed in, so the client
        // receives the modified data.
        original.call(instance, state, new ServerStatusPacketListenerImpl(data, this.connection));
    }

    /**
     * Runs just before the login listener is installed. Banned addresses are counted first, even
     * if whitelisted. Whitelisted and known addresses then stop, so only unknown, non-local IPs
     * add to the login count, which is keyed by the hash of the cleaned address.
     */
    @Inject(method = "beginLogin", at = @At(value = "INVOKE", target = "Lnet/minecraft/network/Connection;setupInboundProtocol(Lnet/minecraft/network/ProtocolInfo;Lnet/minecraft/network/PacketListener;)V"))
    private void onLoginMetrics(ClientIntentionPacket packet, boolean transferred, CallbackInfo ci) {
        IpCacheHolder holder = (IpCacheHolder) server;
        if (server.getPlayerList().getIpBans().isBanned(this.connection.getRemoteAddress()))
            holder.getRequestMetrics().incrementBannedAndGet(this.connection.getRemoteAddress());
        if (holder.getIpWhitelist().isWhitelisted(this.connection.getRemoteAddress()))
            return;

        String ip = StatusHider.cleanIp(this.connection.getLoggableAddress(true));
        int ipHash = ip.hashCode();
        boolean isUnknownIp = !ip.equals("local") &&
                holder.getPlayerIpCache().isIpUnknown(
                        ipHash
                );

        if (!isUnknownIp) return;

        int incrementedLogins = holder.getRequestMetrics().incrementLoginAndGet(ipHash);
        int autoBanThreshold = server.getGameRules().get(StatusHider.AUTO_BAN_IP);

        String countryCode;
        // Uses the same loading check as the ping path, though only the country code is needed
        // here.
        if (Sem.LOCK.availablePermits() == 0) countryCode = "unknown [loading ranges]";
        else {
            CountryRangeHandler.Country country = CountryRangeHandler.getInstance().getCountry(ip);
            countryCode = country == null ? "unknown" : country.code();
        }

        checkForAutoIpBan(ip, incrementedLogins, autoBanThreshold, countryCode);
    }

    /**
     * Example: with a threshold of 5, the fifth counted request bans the IP, and later requests
     * skip because it is already banned. A threshold of 0 or less disables auto-banning. The entry
     * gets a null expiry, and the notice goes out through the server's command source with the
     * broadcast flag set.
     */
    @Unique
    private void checkForAutoIpBan(String ip, int incrementedRequests, int autoBanThreshold, String countryCode) {
        if (autoBanThreshold > 0 && incrementedRequests >= autoBanThreshold && !server.getPlayerList().getIpBans().isBanned(ip)) {
            IpBanListEntry entry = new IpBanListEntry(ip, new Date(), "Status Hider", null, "[Status Hider] auto-banned after " + incrementedRequests + " requests");
            server.getPlayerList().getIpBans().add(entry);
            server.createCommandSourceStack().sendSuccess(
                    () -> Component.translatableWithFallback("status_hider.auto_banned_ip", "[Status Hider] auto-banned unknown IP %s from %s after %s requests", ip, countryCode, incrementedRequests),
                    true
            );
        }
    }
}
