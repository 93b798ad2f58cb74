// Stand-in for the RedisBungee plugin (not served by any registry): only what the code calls.
package com.imaginarycode.minecraft.redisbungee;

/** The Velocity edition of the API. */
public class RedisBungeeAPI extends AbstractRedisBungeeAPI {

    private static volatile RedisBungeeAPI redisBungeeApi;

    public RedisBungeeAPI(String proxyId) {
        super(proxyId);
        redisBungeeApi = this;
    }

    /** Sharing the network with the other proxies that use this Redis. */
    public RedisBungeeAPI(String proxyId, java.net.InetSocketAddress redis) {
        super(proxyId, redis);
        redisBungeeApi = this;
    }

    public static RedisBungeeAPI getRedisBungeeApi() {
        return redisBungeeApi;
    }
}
