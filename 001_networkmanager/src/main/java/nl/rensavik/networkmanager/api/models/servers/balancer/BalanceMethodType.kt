package nl.rensavik.networkmanager.api.models.servers.balancer

/**
 * How a server group spreads players over its servers. The name is what nm_server_groups stores.
 */
enum class BalanceMethodType {
    /**
     * Any available server.
     */
    RANDOM,

    /**
     * A random one of the servers with the fewest players.
     */
    RANDOM_LOWEST,

    /**
     * A random one of the servers with the most players, filling servers up first.
     */
    RANDOM_FILLER,

    /**
     * The first server with the fewest players.
     */
    PROGRESSIVE_LOWEST
}
