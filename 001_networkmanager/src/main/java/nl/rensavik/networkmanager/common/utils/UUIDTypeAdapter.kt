package nl.rensavik.networkmanager.common.utils

import java.util.UUID

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

/**
 * Writes a UUID as its standard string form and reads it back from that form. A JSON null stays
 * null both ways.
 */
class UUIDTypeAdapter : TypeAdapter<UUID>() {

    override fun write(out: JsonWriter, value: UUID?) {
        if (value == null) {
            out.nullValue()
            return
        }
        out.value(value.toString())
    }

    override fun read(reader: JsonReader): UUID? {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }
        return UUID.fromString(reader.nextString())
    }
}
