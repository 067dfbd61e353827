package com.ralrivel.status_hider;

import java.net.SocketAddress;
import java.nio.file.Path;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.gamerule.v1.GameRuleBuilder;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.network.Connection;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.gamerules.GameRule;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The mod's start: registers its game rules and /status_hider, binds the four stores to files in
 * the server folder when the server starts, loads the country ranges and caches joining players'
 * IPs. Also holds the IP helpers that the other classes share.
 */
public class StatusHider implements ModInitializer {

    public static final String MOD_ID = "status_hider";

    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    public static final GameRule<Boolean> LIMIT_ALLOWED_IP = GameRuleBuilder.forBoolean(false)
            .buildAndRegister(Identifier.fromNamespaceAndPath(MOD_ID, "limit_allowed_ip"));
    public static final GameRule<Boolean> RESTRICT_PING = GameRuleBuilder.forBoolean(false)
            .buildAndRegister(Identifier.fromNamespaceAndPath(MOD_ID, "restrict_ping"));
    public static final GameRule<PingDataRestriction> REDUCE_PING_DATA = GameRuleBuilder.forEnum(PingDataRestriction.NONE)
            .buildAndRegister(Identifier.fromNamespaceAndPath(MOD_ID, "reduce_ping_data"));
    public static final GameRule<Boolean> LOG_RESTRICTED_PING = GameRuleBuilder.forBoolean(true)
            .buildAndRegister(Identifier.fromNamespaceAndPath(MOD_ID, "log_restricted_ping"));
    /** The count of refused pings or logins after which an unknown IP is banned; 0 turns it off. */
    public static final GameRule<Integer> AUTO_BAN_IP = GameRuleBuilder.forInteger(0)
            .buildAndRegister(Identifier.fromNamespaceAndPath(MOD_ID, "auto_ban_ip"));
    public static final GameRule<Boolean> ENABLE_FANCY_MOTD = GameRuleBuilder.forBoolean(false)
            .buildAndRegister(Identifier.fromNamespaceAndPath(MOD_ID, "enable_fancy_motd"));

    @Override
    public void onInitialize() {
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> StatusCommand.register(dispatcher));
        ServerLifecycleEvents.SERVER_STARTING.register(server -> {
            if (server instanceof IpCacheHolder holder) {
                Path dir = server.getServerDirectory();
                holder.setPlayerIpCache(PlayerIpCache.loadOrCreate(dir.resolve("status_hider_ip_cache.txt")));
                holder.setRequestMetrics(RequestMetrics.loadOrCreate(dir.resolve("status_hider_metrics.txt")));
                holder.setIpWhitelist(IpWhitelist.loadOrCreate(dir.resolve("status_hider_whitelist.txt")));
                holder.setIpLimitList(IpWhitelist.loadOrCreate(dir.resolve("status_hider_limit_list.txt")));
            }
            new Thread(CountryRangeHandler::bootstrap, "Status Hider country ranges").start();
        });
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
                ((IpCacheHolder) server).getPlayerIpCache().registerPlayer(getHash(handler.getRemoteAddress().toString()), handler.player));
    }

    /**
     * The bare IP of an address as the server writes it ("/203.0.113.5:51234",
     * "host/203.0.113.5:51234", "/[2001:db8:0:0:0:0:0:1]:51234") or as an admin types it. Text with
     * more than one colon and no brackets is IPv6 and stays; a local address gives "local".
     */
    public static String cleanIp(String address) {
        if (address.startsWith("local"))
            return "local";
        String ip = address.substring(address.indexOf('/') + 1);
        if (ip.startsWith("["))
            return ip.substring(1, ip.indexOf(']'));
        int colon = ip.indexOf(':');
        return colon >= 0 && colon == ip.lastIndexOf(':') ? ip.substring(0, colon) : ip;
    }

    public static int getHash(String address) {
        return cleanIp(address).hashCode();
    }

    public static boolean isLocal(SocketAddress address) {
        return cleanIp(address.toString()).equals("local");
    }

    public static boolean isLocal(Connection connection) {
        return isLocal(connection.getRemoteAddress());
    }

    public static String getRemoteAddress(Connection connection) {
        return cleanIp(connection.getRemoteAddress().toString());
    }

    /**
     * Not local, not on the IP whitelist and not in the IP cache.
     */
    public static boolean isUnknown(IpCacheHolder holder, Connection connection) {
        return !isLocal(connection)
                && !holder.getIpWhitelist().isWhitelisted(connection.getRemoteAddress())
                && holder.getPlayerIpCache().isIpUnknown(getRemoteAddress(connection).hashCode());
    }

    /**
     * The MOTD, greeting the player that the IP cache holds for this IP on a second line.
     */
    public static String fancyMotd(MinecraftServer server, IpCacheHolder holder, String ip) {
        String name = holder.getPlayerIpCache().getUsernameForIpHash(getHash(ip));
        return name == null ? server.getMotd() : server.getMotd() + "\nWelcome back, " + name + "!";
    }

    public static boolean arrayContains(int[] array, int value) {
        for (int i : array)
            if (i == value)
                return true;
        return false;
    }
}
