/*
 * Mirrors one JSON object held in a file. Construction creates the file, seeds it with an empty
 * object if it has no content, and parses it into memory. getValue and contains read only the
 * in-memory copy, while set first calls reload to pick up newer file content, then adds the key
 * and rewrites the whole file pretty-printed. lastModified records when memory last matched the
 * file, and reload compares it with the file's modification time.
 */
package nl.rensavik.networkmanager.api.utils

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken

import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.FileReader
import java.io.IOException
import java.io.OutputStreamWriter
import java.lang.reflect.Type

import kotlin.text.Charsets

abstract class JSONFileUtil(path: String) :
    JsonFileInterface {

    private var jsonObject: JsonObject? = null
    private var file: File
    private var lastModified = 0L


    init {
        file = File(path)
        try {
            if (!file.exists()) file.createNewFile()
            lastModified = System.currentTimeMillis()
            if (file.length() == 0L) {
                jsonObject = JsonObject()
                BufferedWriter(OutputStreamWriter(FileOutputStream(file), Charsets.UTF_8)).use { writer ->
                    writer.write(jsonObject.toString())
                }
            }
            // If this throws IOException, jsonObject falls back to an empty object.
            jsonObject = FileReader(file).use { reader -> JsonParser.parseReader(reader).asJsonObject }
        } catch (ex: IOException) {
            ex.printStackTrace()
            // Keeps an object already seeded above, otherwise falls back to an empty one so the !!
            // in later methods finds a value.
            if (jsonObject == null) jsonObject = JsonObject()
        }
    }

    fun init() {}

    fun reload() {
        // Re-reads only when the file was modified strictly after lastModified, such as by an edit
        // made outside this object.
        if (!hasChanged(file, lastModified)) return
        update()
    }

    fun update() {
        try {
            jsonObject = FileReader(file).use { reader -> JsonParser.parseReader(reader).asJsonObject }
            // Taking the file's own time means the same content is not read again on the next
            // reload.
            lastModified = file.lastModified()
        } catch (ex: IOException) {
            ex.printStackTrace()
        }
    }

    fun <T> getValue(path: String?, clazz: Class<T>?): T {
        return gson.fromJson(jsonObject!![path], clazz)
    }

    fun <T> getValue(path: String?, type: Type?): T {
        return gson.fromJson(jsonObject!![path], type)
    }

    fun <T> getValue(path: String?, token: TypeToken<T>): T {
        return getValue(path, token.type)
    }

    operator fun set(path: String, value: Any) {
        reload()
        var element: JsonElement = prettyGson.toJsonTree(value)
        // A JsonElement is stored as given rather than as the serialized tree of that element.
        if (value is JsonElement) element = value
        jsonObject!!.add(path, element)
        try {
            BufferedWriter(OutputStreamWriter(FileOutputStream(file), Charsets.UTF_8)).use { writer ->
                writer.write(prettyGson.toJson(jsonObject))
            }
        } catch (ex: IOException) {
            ex.printStackTrace()
        }
        // Set after the write, so the file's new modification time is not newer and the next
        // reload skips re-reading this change.
        lastModified = System.currentTimeMillis()
    }

    fun setDefault(key: String, value: Any) {
        // Only writes when the key is absent, so an existing value is never overwritten.
        if (contains(key)) return
        set(key, value)
    }

    operator fun contains(key: String?): Boolean {
        return jsonObject!!.has(key)
    }

    fun isEmpty(): Boolean {
        return jsonObject!!.size() == 0
    }

    companion object {
        fun hasChanged(file: File, timeStamp: Long): Boolean {
            return file.lastModified() > timeStamp
        }
    }
}
