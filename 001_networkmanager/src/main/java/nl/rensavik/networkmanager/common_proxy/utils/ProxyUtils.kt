/*
 * Groups proxy-side helpers: reading a client IP from a socket address, kicking players during
 * maintenance, looking up a country code, fetching favicons and resolving host names. The country
 * lookup uses the IPinfo client when it is enabled in config and ipInfo has been set; otherwise it
 * calls an HTTP JSON API built from cached settings. The fails counter is shared by both lookup
 * paths, so rate-limit and quota errors add to one count. Favicons are downloaded, scaled to 64x64
 * and optionally written as PNG into the icons folder, which is also the fallback when a download
 * fails.
 */
package nl.rensavik.networkmanager.common_proxy.utils

import com.google.gson.JsonObject

import java.awt.image.BufferedImage
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.net.URL
import java.net.UnknownHostException

import javax.imageio.ImageIO

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.models.player.Player
import nl.rensavik.networkmanager.api.utils.GsonUtils
import nl.rensavik.networkmanager.api.utils.adventure.parse
import nl.rensavik.networkmanager.api.values.Message
import nl.rensavik.networkmanager.api.values.Setting
import nl.rensavik.networkmanager.common.utils.Methods
import nl.rensavik.networkmanager.lib.ipinfo.IPinfo
import nl.rensavik.networkmanager.lib.ipinfo.errors.RateLimitedException

object ProxyUtils {
    /**
     * Stays null until set from outside this object; while null, every lookup uses the HTTP path.
     */
    var ipInfo: IPinfo? = null
    /**
     * Counts lookup failures toward the 1st, 5th and 15th reports; it is reset to 0 at 15.
     */
    private var fails = 0

    fun getIPFromSocketAddress(socketAddress: SocketAddress): String? {
        // An unresolved InetSocketAddress has a null address, which matches neither IP type, so
        // the result is null.
        if (socketAddress is InetSocketAddress) {
            val inetAddress = socketAddress.address
            if (inetAddress is Inet4Address || inetAddress is Inet6Address) {
                return inetAddress.hostAddress
            }
        }
        return null
    }

    fun kickMaintenance(onlinePlayers: Collection<Player>) {
        onlinePlayers
            .filter { !it.anyPermission("networkmanager.maintenance.bypass", "networkmanager.admin") }
            .forEach {
                val reason = it.networkManagerPlugin.getMessage(it.language, Message.MAINTENANCE_JOINERROR).parse(it)
                it.disconnect(reason)
            }
    }

    /**
     * Returns "undefined" whenever no code is found, because every Exception is caught and only
     * printed.
     */
    fun getCountryCodeByIP(plugin: NetworkManagerPlugin, ip: String): String {
        var countryCode = "undefined"
        try {
            // Copied to a local value so the null check smart-casts; the property is a mutable
            // var.
            val ipInfo = ipInfo
            if (plugin.configSettings.useIPInfo && ipInfo != null) {
                try {
                    val ipResponse = ipInfo.lookupIP(ip)
                    if (ipResponse.countryCode != null) {
                        countryCode = ipResponse.countryCode
                    } else {
                        plugin.logger.warning("Could not get geo data for $ip.")
                        println(ipResponse)
                    }
                } catch (ex: RateLimitedException) {
                    fails++
                    val error = "Received http 429 from ipinfo.io. You have reached the rate limit for this month."
                    // Reports the 1st, 5th and 15th failure. At 15 the count resets, so the 16th
                    // failure counts as 1 and is logged again.
                    if ((fails == 1) || (fails == 5) || (fails == 15)) {
                        plugin.logger.severe("GeoIP: $error")
                    }
                    if (fails == 15) {
                        fails = 0
                        val failsMessage = "&4\u00bb &7The GeoIP API failed with the following error 15 times:\n&c$error"
                        Methods.sendMessageToStaff(plugin, failsMessage, "networkmanager.staff", "networkmanager.admin")
                    }
                }
            } else {
                val accessKey = plugin.cacheManager.cachedValues.getString(Setting.GEOIP_API_ACCESSKEY)
                val url = URL("${plugin.cacheManager.cachedValues.getString(Setting.GEOIP_API_URL)}$ip?access_key=$accessKey")
                val con = url.openConnection() as HttpURLConnection
                // Both timeouts are 3000 ms, so a slow API makes the lookup give up instead of
                // holding the calling thread.
                con.connectTimeout = 3000
                con.readTimeout = 3000
                con.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.1; en-GB;     rv:1.9.2.13) Gecko/20101203 Firefox/3.6.13 (.NET CLR 3.5.30729)")

                // Any status other than 200 returns "undefined" without reading the body.
                if (con.responseCode != 200) {
                    plugin.logger.severe("Could not get a valid response from api.ipapi.com!")
                    plugin.logger.severe("Response code: ${con.responseCode}")
                    plugin.logger.severe("Response message: ${con.responseMessage}")
                    return countryCode
                }

                con.inputStream.bufferedReader().use {
                    val json = it.readText()
                    plugin.debug("ipapi response: $json")
                    val jsonObject = GsonUtils.prettyGson.fromJson(json, JsonObject::class.java)
                    if (jsonObject.isJsonNull) return countryCode
                    // Any error object ends in "undefined". An invalid key is always logged, while
                    // code 104 is counted toward staff alerts only when debug is off.
                    if (jsonObject.has("error")) {
                        if (jsonObject.getAsJsonObject("error").has("type") && jsonObject.getAsJsonObject("error").get("type").asString == "invalid_access_key") {
                            plugin.logger.severe("Failed to lookup country code: " + jsonObject.getAsJsonObject("error").get("info").asString)
                            plugin.logger.info("Please correct this issue. https://plugin-docs.example/wiki/")
                            return countryCode
                        }

                        if (!plugin.configSettings.debug && jsonObject.getAsJsonObject("error").has("code") && jsonObject.getAsJsonObject("error").get("code").asInt == 104) {
                            val info = jsonObject.getAsJsonObject("error").get("info").asString
                            fails++
                            if (fails == 1 || fails == 5) {
                                plugin.logger.severe("GEOIP: $info")
                            }
                            if (fails == 15) {
                                fails = 0
                                plugin.logger.severe("GeoIP: $info")
                                val failsMessage = "&4\u00bb &7The GeoIP API failed with the following error 15 times:\n&c$info"
                                Methods.sendMessageToStaff(plugin, failsMessage, "networkmanager.staff", "networkmanager.admin")
                            }
                        }
                        return countryCode
                    }

                    // Reading country_code when the key is missing throws here, and the outer
                    // catch returns "undefined".
                    if (!jsonObject["country_code"].isJsonNull) {
                        countryCode = jsonObject["country_code"].asString
                    }
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return countryCode
    }

    fun getFaviconImage(imageUrl: String, iconsFolder: File, cache: Boolean): BufferedImage? {
        val imageUrlExtension = getFileExtension(imageUrl)
        if (imageUrlExtension == null) {
            println("Invalid motd image Url. Image Url has no file extension!")
            return null
        }

        val fullFileName = imageUrl.substringAfterLast("/").replace(".$imageUrlExtension", "")
        val outputFile = File("${iconsFolder.absolutePath}${File.separator}${fullFileName}.png")
        try {
            val url = URL(imageUrl)
            val con = url.openConnection() as HttpURLConnection
            con.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.1; en-GB;     rv:1.9.2.13) Gecko/20101203 Firefox/3.6.13 (.NET CLR 3.5.30729)")
            // ImageIO.read returns null when no reader fits the data; the cached file is then
            // returned as stored, without resizing.
            val image = con.inputStream.use { ImageIO.read(it) } ?: return try {
                ImageIO.read(outputFile)
            } catch (ignored: IOException) {
                println("Failed to download or load $imageUrl")
                null
            }

            val resizedImage = resizeImage(image)
            if (cache) {
                // Only the resized PNG is cached, overwriting any earlier file of that name.
                ImageIO.write(resizedImage, "png", outputFile)
            }
            return resizedImage
        } catch (ex: IOException) {
            ex.printStackTrace()
            println("Failed to download or load $imageUrl")
            return try {
                ImageIO.read(outputFile)
            } catch (ignored: IOException) {
                null
            }
        }
    }

    private fun resizeImage(originalImage: BufferedImage): BufferedImage {
        // The image is stretched to exactly 64x64 without keeping its aspect ratio; the ABGR type
        // keeps transparency.
        val resizedImage = BufferedImage(64, 64, BufferedImage.TYPE_4BYTE_ABGR)
        val g = resizedImage.createGraphics()
        g.drawImage(originalImage, 0, 0, 64, 64, null)
        g.dispose()
        return resizedImage
    }

    private fun getFileExtension(fileName: String): String? {
        if (fileName.contains(".")) {
            val i = fileName.lastIndexOf('.')
            // Takes the text after the last dot and cuts it at the first '?': "a.png?v=2" gives
            // "png", while "a." gives an empty string and so null.
            val extension = fileName.substring(i + 1)
            if (!extension.isNullOrEmpty()) {
                return if (extension.contains("?")) {
                    val i1 = extension.indexOf('?')
                    extension.substring(0, i1)
                } else {
                    extension
                }
            }
        }
        return null
    }

    fun parseAddress(address: String): InetAddress? {
        return try {
            // Accepts IP literals or host names; an unresolved host is printed and returns null
            // instead of throwing.
            InetAddress.getByName(address)
        } catch (ex: UnknownHostException) {
            println("Couldn't resolve the InetAddress for the host $address: ${ex.message}")
            null
        }
    }
}
