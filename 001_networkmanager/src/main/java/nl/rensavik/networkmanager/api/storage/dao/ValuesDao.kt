/*
 * Declares a store of named settings whose values are untyped Any, written with or without a
 * version string.
 */
package nl.rensavik.networkmanager.api.storage.dao

interface ValuesDao {
    fun getValues(): Map<String, Any>

    fun insertValue(variable: String, value: Any): Boolean

    fun insertValue(variable: String, value: Any, version: String): Boolean

    fun updateValue(variable: String, value: Any): Boolean

    fun updateValue(variable: String, value: Any, version: String): Boolean
}
