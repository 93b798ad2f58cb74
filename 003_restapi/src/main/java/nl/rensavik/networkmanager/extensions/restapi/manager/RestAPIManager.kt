package nl.rensavik.networkmanager.extensions.restapi.manager

import io.ktor.server.application.Application
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.EngineConnectorBuilder
import io.ktor.server.engine.EngineSSLConnectorBuilder
import io.ktor.server.engine.applicationEnvironment
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.netty.NettyApplicationEngine
import nl.rensavik.networkmanager.extensions.restapi.RestAPI
import java.io.File
import java.security.KeyStore

class RestAPIManager(private val restAPI: RestAPI) {
    private lateinit var webServer: EmbeddedServer<NettyApplicationEngine, NettyApplicationEngine.Configuration>

    /**
     * Starts without waiting, so the caller returns while Netty serves in the background.
     */
    fun init() {
        this.webServer = embeddedServer(
            Netty, applicationEnvironment { }, {
                connectors.add(EngineConnectorBuilder().apply {
                    this.port = restAPI.settings.portHttp
                })

                val keyStoreFile = File(restAPI.settings.keyStorePath)
                // The HTTPS connector is added only when the keystore file exists; otherwise the
                // server listens on plain HTTP alone.
                if (keyStoreFile.exists()) {
                    val keyStore = KeyStore.getInstance(KeyStore.getDefaultType())
                    // Passwords are given as lambdas, so the settings are read only when the
                    // connector asks for them.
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

    /**
     * Calling this before init throws UninitializedPropertyAccessException, because webServer is
     * lateinit.
     */
    fun stop() {
        webServer.stop()
    }
}
