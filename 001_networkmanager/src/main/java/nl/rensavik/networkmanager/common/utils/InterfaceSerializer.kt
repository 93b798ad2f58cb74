package nl.rensavik.networkmanager.common.utils

import java.lang.reflect.Type

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

/**
 * Lets Gson handle a field declared as an interface. Registered for the interface type, it writes
 * the object with the adapter of its own class and reads JSON back as the given implementation
 * class.
 */
class InterfaceSerializer<T> private constructor(private val implementationClass: Class<T>) :
    JsonSerializer<T>, JsonDeserializer<T> {

    override fun serialize(src: T, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
        // The adapter is registered for the interface only, so the object's own class is handled
        // by Gson's default adapter, not by this one again.
        return context.serialize(src, (src as Any).javaClass)
    }

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): T {
        return context.deserialize(json, implementationClass)
    }

    companion object {
        @JvmStatic
        fun <T> interfaceSerializer(implementationClass: Class<T>): InterfaceSerializer<T> {
            return InterfaceSerializer(implementationClass)
        }
    }
}
