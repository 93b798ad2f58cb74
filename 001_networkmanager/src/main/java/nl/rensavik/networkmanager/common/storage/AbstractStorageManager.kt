/*
 * Runs the SQL schema for the configured storage type, read from the plugin's resources, statement
 * by statement over the storage connection, and only on a proxy platform. Subclasses supply the
 * storage type and DAO and implement close.
 */
package nl.rensavik.networkmanager.common.storage

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import nl.rensavik.networkmanager.api.NetworkManagerPlugin
import nl.rensavik.networkmanager.api.storage.Dao
import nl.rensavik.networkmanager.api.storage.Storage

abstract class AbstractStorageManager(private val plugin: NetworkManagerPlugin, val type: StorageType, override val dao: Dao) : Storage {
    fun applySchema() {
        if (!plugin.platformType.isProxy) return
        val `in` = plugin.getResource(type.schema)
        `in`.use { `in` ->
            if (`in` == null) {
                // Kotlin's use also accepts a null stream, so a missing schema resource reaches
                // this IOException before any connection is opened.
                throw IOException("Could not find schema for ${this.type}: ${this.type.schema}!")
            }
            BufferedReader(InputStreamReader(`in`, StandardCharsets.UTF_8)).use { reader ->
                connection.use { connection ->
                    connection.createStatement().use { st ->
                        var builder = StringBuilder()
                        // Collects lines into statements, skipping comment lines, and runs each one at its closing ';'
                        reader.lines().forEach { line ->
                            if (line.startsWith("--") || line.startsWith("#")) return@forEach
                            builder.append(line)
                            if (!line.endsWith(";")) return@forEach
                            // Lines "CREATE TABLE t (" and "id INT);" are appended with no
                            // separator, so after the ';' is dropped here "CREATE TABLE t (id
                            // INT)" is executed.
                            builder.deleteCharAt(builder.length - 1)
                            val s = builder.toString().trim()
                            if (s.isNotEmpty()) {
                                st.executeUpdate(s)
                            }
                            builder = StringBuilder()
                        }
                    }
                }
            }
        }
    }

    abstract override fun close()
}
