// Stand-in for the Velocity proxy API (not served by any registry): only what the plugin calls.
package com.velocitypowered.api.event.proxy;

/**
 * Fired once when the proxy shuts down.
 */
public final class ProxyShutdownEvent {
}
