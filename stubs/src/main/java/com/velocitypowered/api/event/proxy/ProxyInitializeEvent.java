// Stand-in for the Velocity proxy API (not served by any registry): only what the plugin calls.
package com.velocitypowered.api.event.proxy;

/**
 * Fired once when the proxy has started and plugins may set themselves up.
 */
public final class ProxyInitializeEvent {
}
