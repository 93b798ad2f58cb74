/*
 * Defines typed reads of configuration values, either by string key or by Value, plus a full
 * key-to-object map and a reload.
 */
package nl.rensavik.networkmanager.api.cache.modules

import nl.rensavik.networkmanager.api.values.Module
import nl.rensavik.networkmanager.api.values.Setting
import nl.rensavik.networkmanager.api.values.Value

interface CachedValues {
    fun reload()
    fun getObject(key: String): Any?
    fun getString(key: String): String?
    fun getInteger(key: String): Int
    fun getDouble(key: String): Double
    fun getLong(key: String): Long
    fun getBoolean(key: String): Boolean
    fun getObject(value: Value): Any
    fun getString(value: Value): String
    fun getInteger(value: Value): Int
    fun getDouble(value: Value): Double
    fun getLong(value: Value): Long
    fun getBoolean(value: Value): Boolean
    val values: Map<String, Any>
    /**
     * Module and Setting are passed to the Value overloads, so both must be Value subtypes;
     * indexing with a Module reads a Boolean, and indexing with a Setting reads a String.
     */
    operator fun get(module: Module): Boolean = getBoolean(module)
    operator fun get(setting: Setting): String = getString(setting)
}
