package nl.rensavik.networkmanager.api.cache.modules

interface CachedAdditions {
    /**
     * Servers in lockdown, keyed by server name, with the lockdown reason as value.
     */
    val lockdown: MutableMap<String, String>
}
