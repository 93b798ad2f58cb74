/*
 * Resolves the country ISO code of an address from a local GeoLite2 Country database, falling back
 * to ProxyUtils when no database reader exists. initialize must run before countryCode can use the
 * local database. It closes any earlier reader, downloads the archive when the file is missing or
 * stale, extracts the .mmdb file and opens a cached reader. Calling initialize again rebuilds the
 * reader, so a changed license key takes effect. If the key is blank or the download fails, the
 * reader stays null and every lookup uses the fallback.
 */
package nl.rensavik.networkmanager.common_proxy.managers

import java.io.IOException
import java.net.URL
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.zip.GZIPInputStream

import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.values.Setting
import nl.rensavik.networkmanager.common_proxy.utils.ProxyUtils
import nl.rensavik.networkmanager.lib.commons.compress.archivers.tar.TarArchiveEntry
import nl.rensavik.networkmanager.lib.commons.compress.archivers.tar.TarArchiveInputStream
import nl.rensavik.networkmanager.lib.maxmind.db.CHMCache
import nl.rensavik.networkmanager.lib.maxmind.geoip2.DatabaseReader
import nl.rensavik.networkmanager.lib.maxmind.geoip2.exception.GeoIp2Exception

class GeoManager(private val plugin: NetworkManagerPlugin) {
    /**
     * This is null before initialize and after a blank key or a failed download or build.
     * countryCode treats null as the signal to use the fallback.
     */
    private var countryReader: DatabaseReader? = null

    fun initialize() {
        // The old reader is closed and any error from closing is ignored. The field is cleared
        // first so that a failed rebuild leaves the fallback in place, not a closed reader.
        if (countryReader != null) {
            runCatching {
                countryReader!!.close()
            }
            countryReader = null
        }

        val dataFolder = plugin.dataFolder.toPath().resolve("data")
        if (Files.notExists(dataFolder)) {
            // A failure to create the folder is ignored here and shows up later as an IOException
            // that is logged below.
            runCatching {
                Files.createDirectory(dataFolder)
            }
        }

        val licenseKey = plugin.cacheManager.cachedValues.getString(Setting.MAXMIND_LICENSE_KEY)
        // With a blank key countryReader stays null, so countryCode uses the fallback lookup.
        if (licenseKey.isNotBlank()) {
            val countryDb = dataFolder.resolve("GeoLite2-Country.mmdb")
            val countryTar = dataFolder.resolve("GeoLite2-Country.tar.gz")

            // The request URL is the configured download URL with the edition, license key and
            // tar.gz suffix appended as query parameters.
            try {
                // Download database
                downloadDatabase(countryDb, countryTar, "${plugin.cacheManager.cachedValues.getString(Setting.MAXMIND_DOWNLOAD_URL)}?edition_id=GeoLite2-Country&license_key=$licenseKey&suffix=tar.gz")

                // CHMCache keeps lookup results in memory. If the file was fresh enough to skip
                // the download, the existing .mmdb file is opened.
                val builder = DatabaseReader.Builder(countryDb.toFile()).withCache(CHMCache())
                countryReader = builder.build()
            } catch (ex: IOException) {
                plugin.logger.log(Level.SEVERE, "Error while getting the GeoIP databases, please check your internet connection.", ex)
            }
        } else {
            plugin.logger.warning("setting_maxmind_license_key is empty. Trying fallback geoip services.")
        }
    }

    fun countryCode(address: String): String {
        val inetAddress = ProxyUtils.parseAddress(address)
        // An address that cannot be parsed also goes to the fallback, which receives the raw
        // string.
        if (inetAddress != null && countryReader != null) {
            try {
                // First, we search for the country the IP is from
                val countryResponse = countryReader!!.country(inetAddress)
                val isoCode = countryResponse.country.isoCode
                // A record can lack a country, and then the code falls through to "undefined".
                if (isoCode != null) {
                    return isoCode
                }
            } catch (ex: GeoIp2Exception) {
                plugin.logger.warning("Couldn't find the country for the address $address: ${ex.message}")
            } catch (ex: IOException) {
                plugin.logger.warning("Couldn't find the country for the address $address: ${ex.message}")
            }
            // After a lookup error or a missing ISO code the result is "undefined" and the
            // fallback is not tried.
            return "undefined"
        } else {
            return ProxyUtils.getCountryCodeByIP(plugin, address)
        }
    }

    @Throws(IOException::class)
    private fun downloadDatabase(database: Path, archive: Path, url: String) {
        // The file is refreshed when it is older than seven days (604800000 ms). For example, a
        // file modified 8 days ago is 691200000 ms old and is downloaded again, while one modified
        // 6 days ago is kept.
        if (Files.notExists(database) || System.currentTimeMillis() - Files.getLastModifiedTime(database).to(TimeUnit.MILLISECONDS) > TimeUnit.DAYS.toMillis(7)) {
            plugin.debug("Downloading the GeoIP database file: " + database.fileName)
            downloadFile(url, archive)

            plugin.debug("Extracting the database from the tar archive...")
            TarArchiveInputStream(GZIPInputStream(Files.newInputStream(archive))).use { tarInput ->
                var currentEntry: TarArchiveEntry?
                while (tarInput.nextEntry.also { currentEntry = it } != null) {
                    // endsWith matches the file even when it sits inside a directory in the tar.
                    // Each matching entry overwrites the database file.
                    if (currentEntry!!.name.endsWith(database.fileName.toString())) {
                        Files.copy(tarInput, database, StandardCopyOption.REPLACE_EXISTING)
                    }
                }
            }
            // The archive is deleted only after extraction succeeds. A leftover archive from a
            // failed run is removed by the next download.
            Files.delete(archive)
            plugin.debug("Database (" + database.fileName + ") has been extracted successfully.")
        }
    }

    @Throws(IOException::class)
    private fun downloadFile(urlFrom: String, file: Path) {
        // The query string is left out of the log since it carries the license key
        plugin.debug("Downloading file from ${urlFrom.substringBefore('?')} to ${file.toAbsolutePath()}")
        // Deleting and recreating the file leaves an empty file at the target path before the
        // bytes are written.
        Files.deleteIfExists(file)
        Files.createFile(file)

        val url = URL(urlFrom)
        val connection = url.openConnection()
        connection.addRequestProperty("User-Agent", "Mozilla/4.0")
        // Connect and read timeouts are 5 seconds each. Exceeding either one raises an
        // IOException, which reaches the catch in initialize.
        connection.connectTimeout = 5000
        connection.readTimeout = 5000

        // The whole response is held in memory before it is written to the file.
        val bytes = connection.getInputStream().use { stream ->
            stream.readAllBytes()
        }
        Files.write(file, bytes)
    }
}
