/*
 * Sets up the RestAPI extension for HTTP and HTTPS tests. It picks two free loopback ports and
 * makes a self-signed PKCS12 key store with keytool. It builds an HttpClient that trusts only that
 * store, then writes the jar and a settings.yml into the extensions folder before starting the
 * proxy. get sends one request with or without the bearer token; answers checks a path with the
 * token and without it. Closing the harness closes the proxy.
 */
package nl.rensavik.networkmanager.extensions.restapi

import nl.rensavik.networkmanager.ProxyHarness
import org.junit.jupiter.api.Assertions.assertEquals
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyStore
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/**
 * The plugin started on the stand-in proxy (with [values] in nm_values) with the packed RestAPI jar
 * (system property `restapi.jar`) in its extensions folder, and a settings.yml giving the extension
 * free ports of 127.0.0.1 for HTTP and HTTPS (a key store made with keytool) and the token [TOKEN].
 */
class RestAPIHarness(dir: Path, values: Map<String, String>) : AutoCloseable {
    /**
     * Port 0 makes the system pick a free port on the loopback address for each socket.
     */
    private val sockets = List(2) { ServerSocket(0, 1, InetAddress.getLoopbackAddress()) }
    private val httpPort = sockets[0].localPort
    private val httpsPort = sockets[1].localPort
    private val keyStore = dir.resolve("restapi.p12")
    private val client: HttpClient
    val proxy: ProxyHarness

    init {
        // The sockets are closed at once so the extension can bind the same ports.
        sockets.forEach { it.close() }
        val keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString()
        ProcessBuilder(keytool, "-genkeypair", "-alias", "mykey", "-keyalg", "RSA", "-validity", "2", "-dname", "CN=localhost",
            "-ext", "SAN=ip:127.0.0.1", "-keystore", keyStore.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD)
            .inheritIO().start().waitFor()
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // The same store serves as the client's trust store, so only the extension's own
        // certificate is accepted.
        trust.init(KeyStore.getInstance("PKCS12").apply { Files.newInputStream(keyStore).use { load(it, PASSWORD.toCharArray()) } })
        client = HttpClient.newBuilder().sslContext(SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }).build()

        val extensions = dir.resolve("plugins/networkmanager/extensions")
        Files.createDirectories(extensions.resolve("RestAPI"))
        Files.copy(Path.of(System.getProperty("restapi.jar")), extensions.resolve("RestAPI.jar"))
        // The keys follow what Settings reads: http.port, https.port, the three https.key-store
        // entries, and token.
        Files.writeString(extensions.resolve("RestAPI/settings.yml"), """
            http:
              port: $httpPort
            https:
              port: $httpsPort
              key-store:
                path: '$keyStore'
                password: $PASSWORD
                private-key-password: $PASSWORD
            token: $TOKEN
        """.trimIndent())
        // Started last, once the jar and settings.yml are in place.
        proxy = ProxyHarness(dir, values)
    }

    fun get(path: String, token: String? = TOKEN, https: Boolean = false): HttpResponse<String> {
        val base = if (https) "https://127.0.0.1:$httpsPort" else "http://127.0.0.1:$httpPort"
        val request = HttpRequest.newBuilder(URI.create(base + path))
        // Passing null for token sends no Authorization header.
        if (token != null) request.header("Authorization", "Bearer $token")
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString())
    }

    /** Answers [path] with the token ([check] gets the body) and refuses it without. */
    fun answers(path: String, status: Int = 200, check: (String) -> Unit) {
        val response = get(path)
        assertEquals(status, response.statusCode(), response.body())
        check(response.body())
        // The same path without a token must be refused with 401.
        assertEquals(401, get(path, null).statusCode(), "$path without a token")
    }

    override fun close() = proxy.close()

    companion object {
        const val TOKEN = "rest-it-token"
        private const val PASSWORD = "rest-it-store"
    }
}
