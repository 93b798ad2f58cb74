/*
 * Builds and runs an embedded Netty server for the REST API. init starts it without blocking, with
 * a plain HTTP connector and, when the configured keystore file exists, an HTTPS connector; stop
 * shuts it down. Application.main sets up request handling: it adds fixed CORS headers,
 * bearer-token authentication against the configured token, and Gson JSON serialization. It then
 * mounts most routes behind that authentication.
 */
package nl.rensavik.networkmanager.extensions.restapi.manager

import io.ktor.serialization.gson.gson
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.auth.Authentication
import io.ktor.server.auth.UserIdPrincipal
import io.ktor.server.auth.authenticate
import io.ktor.server.auth.bearer
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.EngineConnectorBuilder
import io.ktor.server.engine.EngineSSLConnectorBuilder
import io.ktor.server.engine.applicationEnvironment
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.netty.NettyApplicationEngine
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.plugins.defaultheaders.DefaultHeaders
import io.ktor.server.routing.routing
import nl.rensavik.networkmanager.extensions.restapi.RestAPI
import nl.rensavik.networkmanager.extensions.restapi.routes.discordBot
import nl.rensavik.networkmanager.extensions.restapi.routes.lockdown
import nl.rensavik.networkmanager.extensions.restapi.routes.maintenanceMode
import nl.rensavik.networkmanager.extensions.restapi.routes.onlinePlayers
import nl.rensavik.networkmanager.extensions.restapi.routes.playerData
import nl.rensavik.networkmanager.extensions.restapi.routes.serverData
import nl.rensavik.networkmanager.extensions.restapi.routes.serverHealth
import nl.rensavik.networkmanager.extensions.restapi.routes.serverStats
import nl.rensavik.networkmanager.extensions.restapi.routes.test
import java.io.File
import java.security.KeyStore

class RestAPIManager(private val restAPI: RestAPI) {
    /**
     * Set only in init, so calling stop before init throws UninitializedPropertyAccessException.
     */
    private lateinit var webServer: EmbeddedServer<NettyApplicationEngine, NettyApplicationEngine.Configuration>

    fun init() {
        // wait = false makes start return at once, leaving the server running on its own threads.
        this.webServer = embeddedServer(
            Netty, applicationEnvironment { }, {
                connectors.add(EngineConnectorBuilder().apply {
                    this.port = restAPI.settings.portHttp
                })

                // The keystore is loaded with its password before the HTTPS connector is built; if
                // the file is missing, only HTTP is served.
                val keyStoreFile = File(restAPI.settings.keyStorePath)
                if (keyStoreFile.exists()) {
                    val keyStore = KeyStore.getInstance(KeyStore.getDefaultType())
                    keyStoreFile.inputStream().use { keyStore.load(it, restAPI.settings.keyStorePassword.toCharArray()) }
                    // The private key is looked up under the fixed alias "mykey" and unlocked with
                    // the separate private-key password.
                    connectors.add(
                        EngineSSLConnectorBuilder(
                            keyStore,
                            "mykey",
                            { restAPI.settings.keyStorePassword.toCharArray()},
                            { restAPI.settings.keyStorePrivateKeyPassword.toCharArray() }
                        ).apply {
                            port = restAPI.settings.portHttps
                            keyStorePath = keyStoreFile.absoluteFile
                        }
                    )
                }
            },
            module = Application::main
        ).start(wait = false)
    }

    fun stop() {
        webServer.stop()
    }
}

fun Application.main() {
    // These headers are added to every response, letting any origin make GET requests.
    install(DefaultHeaders) {
        header("Access-Control-Allow-Origin", "*")
        header("Access-Control-Allow-Credentials", "TRUE")
        header("Access-Control-Allow-Methods", "GET")
        header("Access-Control-Allow-Headers", "Origin, Content-Type, X-Auth-Token")
    }

    val restApi = RestAPI.getInstance()
    install(Authentication) {
        bearer("auth") {
            realm = "Bearer Auth"
            // A token must equal the configured one exactly; returning null rejects the request,
            // which Ktor answers with 401 Unauthorized.
            authenticate { tokenCredential ->
                if (tokenCredential.token == restApi.settings.token) {
                    UserIdPrincipal("NetworkManager")
                } else {
                    null
                }
            }
        }
    }
    install(ContentNegotiation) {
        // Disabling HTML escaping keeps characters such as < and = literal in JSON output instead
        // of unicode escapes.
        gson { disableHtmlEscaping() }
    }
    routing {
        authenticate("auth") {
            serverHealth(restApi)
            onlinePlayers(restApi)
            serverStats(restApi)
            playerData(restApi)
            serverData(restApi)
            discordBot(restApi)
            maintenanceMode(restApi)
            lockdown(restApi)
        }
        // Registered outside the authenticate block, so this route needs no token.
        test()
    }
}
