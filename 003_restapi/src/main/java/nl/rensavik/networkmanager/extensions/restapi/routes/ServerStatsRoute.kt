/*
 * Serves per-server player counts for the last seven days from a cache held in the shared stats
 * handler. When the cache is over two minutes old, a request clears the handler's list and
 * rebuilds it from the analytics table. Each row adds to a global series from its ONLINE total,
 * and to one series per server in its SERVERS JSON array. Otherwise the request is answered from
 * the cache.
 */
package nl.rensavik.networkmanager.extensions.restapi.routes

import com.google.gson.JsonParser
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.route
import nl.rensavik.networkmanager.extensions.restapi.RestAPI
import nl.rensavik.networkmanager.extensions.restapi.models.serverstats.ServerData
import java.sql.SQLException

fun Route.serverStats(restAPI: RestAPI) {
    // Fetched once at route setup, so all requests share this handler's list and timestamp.
    val handler = restAPI.serverStatsHandler

    route("serverStats") {
        get {
            // Reload the stats from the database at most every 2 minutes
            if (handler.lastUpdated + 120000L < System.currentTimeMillis()) {
                val start = System.currentTimeMillis()
                restAPI.logger.info("Updating ServerStats..")
                try {
                    restAPI.networkManager.storage.connection.use { connection ->
                        connection.prepareStatement("SELECT `ONLINE`, `SERVERS`, `TIME` FROM nm_serverAnalytics WHERE `TIME` > ? ORDER BY `TIME`;")
                                .use { ps ->
                                    ps.setLong(1, (System.currentTimeMillis() - 604800000L)) // Last 7 days

                                    // Rows arrive ordered by TIME, so each series is filled oldest
                                    // first; the list is cleared only after the query has
                                    // returned.
                                    ps.executeQuery().use { rs ->
                                        handler.servers.clear()
                                        while (rs.next()) {
                                            val jsonArray = JsonParser.parseString(rs.getString("SERVERS")).asJsonArray
                                            val time = rs.getLong("TIME")
                                            // The global entry is created on the first row; each
                                            // row then adds the network-wide ONLINE count at that
                                            // row's time.
                                            if (!handler.serverExists("global")) {
                                                handler.servers.add(ServerData("global"))
                                            }
                                            handler.addData("global", rs.getInt("ONLINE"), time)

                                            for (i in 0 until jsonArray.size()) {
                                                val obj = jsonArray[i].asJsonObject
                                                val name = obj["name"].asString!!
                                                // A server first named in a later row gets its entry
                                                // then, so its series begins at that time.
                                                if (!handler.serverExists(name)) {
                                                    handler.servers.add(ServerData(name))
                                                }
                                                val players = obj["players"].asInt
                                                handler.addData(name, players, time)
                                            }
                                        }
                                    }
                                }
                    }
                } catch (ex: SQLException) {
                    // On a database error before the rows are read, the stats already held by
                    // the handler are still returned.
                    ex.printStackTrace()
                }
                restAPI.logger.info("Updating ServerStats took (${System.currentTimeMillis() - start}ms).")
                // Set even when the query failed, so the next reload waits out the full two-minute
                // window.
                handler.lastUpdated = System.currentTimeMillis()
            }

            call.respond(handler.servers)
        }
    }
}
