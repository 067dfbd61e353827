/*
 * Attaches the mod's per-server state to the dedicated server through IpCacheHolder: a player IP
 * cache, request metrics, an IP whitelist and an allowed-IP list. The other mixins read these by
 * casting the server. Each store can be reloaded from the path its current instance holds.
 */
package com.ralrivel.status_hider.mixin;

import com.ralrivel.status_hider.IpCacheHolder;
import com.ralrivel.status_hider.IpWhitelist;
import com.ralrivel.status_hider.PlayerIpCache;
import com.ralrivel.status_hider.RequestMetrics;

import net.minecraft.server.dedicated.DedicatedServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(DedicatedServer.class)
public abstract class MinecraftDedicatedServerMixin implements IpCacheHolder {

    @Unique
    PlayerIpCache playerIpCache;

    @Unique
    RequestMetrics requestMetrics;

    @Unique
    IpWhitelist ipWhitelist;

    @Unique
    IpWhitelist ipLimitList;

    @Override
    public void setPlayerIpCache(PlayerIpCache playerIpCache) {
        // Only the first non-null value sticks and later calls are ignored, so after that the
        // store changes only through its reload method.
        if (this.playerIpCache == null) {
            this.playerIpCache = playerIpCache;
        }
    }

    @Override
    public PlayerIpCache getPlayerIpCache() {
        return this.playerIpCache;
    }

    @Override
    public void reloadPlayerIpCache() {
        // A prior set is required, because the path comes from the current instance. The freshly
        // loaded store then replaces the field.
        this.playerIpCache = PlayerIpCache.loadOrCreate(this.playerIpCache.getPath());
    }

    @Override
    public void setRequestMetrics(RequestMetrics requestMetrics) {
        if (this.requestMetrics == null) {
            this.requestMetrics = requestMetrics;
        }
    }

    @Override
    public RequestMetrics getRequestMetrics() {
        return this.requestMetrics;
    }

    @Override
    public void reloadRequestMetrics() {
        this.requestMetrics = RequestMetrics.loadOrCreate(this.requestMetrics.getPath());
    }

    @Override
    public void setIpWhitelist(IpWhitelist ipWhitelist) {
        if (this.ipWhitelist == null) {
            this.ipWhitelist = ipWhitelist;
        }
    }

    @Override
    public IpWhitelist getIpWhitelist() {
        return this.ipWhitelist;
    }

    @Override
    public void reloadIpWhitelist() {
        this.ipWhitelist = IpWhitelist.loadOrCreate(this.ipWhitelist.getPath());
    }

    @Override
    public void setIpLimitList(IpWhitelist ipLimitList) {
        // Unlike the other three setters, this one overwrites any existing list on every call.
        this.ipLimitList = ipLimitList;
    }

    @Override
    public IpWhitelist getIpLimitList() {
        return this.ipLimitList;
    }

    @Override
    public void reloadIpLimitList() {
        this.ipLimitList = IpWhitelist.loadOrCreate(this.ipLimitList.getPath());
    }
}
