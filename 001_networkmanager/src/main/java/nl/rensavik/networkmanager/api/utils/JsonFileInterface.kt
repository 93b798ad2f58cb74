package nl.rensavik.networkmanager.api.utils

import com.google.gson.Gson

/**
 * The Gson instances JSON files are read and written with.
 */
interface JsonFileInterface {
    val gson: Gson
        get() = GsonUtils.gson

    val prettyGson: Gson
        get() = GsonUtils.prettyGson
}
