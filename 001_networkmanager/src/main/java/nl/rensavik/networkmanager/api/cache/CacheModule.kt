/*
 * Base for named cache modules that can each be reloaded.
 */
package nl.rensavik.networkmanager.api.cache

abstract class CacheModule(val moduleName: ModuleName) {

    abstract fun reload()
}
