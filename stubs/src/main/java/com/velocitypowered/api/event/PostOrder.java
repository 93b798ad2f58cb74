// Stand-in for the Velocity proxy API (not served by any registry): only what the plugin calls.
package com.velocitypowered.api.event;

/**
 * Order in which the handlers of one event are called, first to last.
 */
public enum PostOrder {
    FIRST, EARLY, NORMAL, LATE, LAST
}
