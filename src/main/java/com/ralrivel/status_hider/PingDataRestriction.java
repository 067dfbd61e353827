package com.ralrivel.status_hider;

/**
 * Chooses which pinging IP hashes receive restricted status data.
 */
public enum PingDataRestriction {

    /** Disables the restriction */
    NONE,
    /** Activates restriction only for never-before seen IP hashes */
    UNKNOWN_IP,
    /** Activates restriction only for banned IP hashes */
    BANNED_IP,
    /** Activates restriction for banned and never-before seen IP hashes */
    UNKNOWN_OR_BANNED_IP,
    /** Activates restriction for all IP hashes */
    ALL

}
