package nl.rensavik.networkmanager.api.utils

import com.google.gson.Gson
import com.google.gson.GsonBuilder

object GsonUtils {
    /**
     * HTML escaping is off so MiniMessage tags such as "<red>" stay readable in stored JSON.
     */
    @JvmStatic
    val gson: Gson = GsonBuilder().disableHtmlEscaping().create()

    @JvmStatic
    val prettyGson: Gson = GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create()
}
