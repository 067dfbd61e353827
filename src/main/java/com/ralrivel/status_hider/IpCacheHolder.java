/*
 * Contract for a holder of four stores, namely the player IP cache, request metrics, an IP
 * whitelist and an IP limit list typed as IpWhitelist, each with a setter, getter and reload.
 */
package com.ralrivel.status_hider;

public interface IpCacheHolder {

    void setPlayerIpCache(PlayerIpCache cache);
    PlayerIpCache getPlayerIpCache();
    void reloadPlayerIpCache();

    void setRequestMetrics(RequestMetrics requestMetrics);
    RequestMetrics getRequestMetrics();
    void reloadRequestMetrics();

    void setIpWhitelist(IpWhitelist ipWhitelist);
    IpWhitelist getIpWhitelist();
    void reloadIpWhitelist();

    void setIpLimitList(IpWhitelist ipLimitList);
    IpWhitelist getIpLimitList();
    void reloadIpLimitList();
}
