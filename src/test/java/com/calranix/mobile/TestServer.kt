/*
 * All tests in the JVM share this one server: reset() starts it on first use and clears its state,
 * then a test sets answers and reads the requests the server received. Recorded requests stay
 * until the next reset, so tests that count requests reset first.
 */
package com.calranix.mobile

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

// An HTTPS server on the app origin's port for the tests, with a certificate for the app host made
// at start; the host resolves here through src/test/resources/hosts (jdk.net.hosts.file).
object TestServer {
    /**
     * Path keeps the query string; cookie is null when no Cookie header came.
     */
    class Request(val method: String, val path: String, val cookie: String?, val body: String)
    class Answer(val status: Int, val body: String = "{}", val setCookie: String? = null)

    /**
     * Written on the server's thread and read by the test's, hence concurrent collections.
     */
    val requests = CopyOnWriteArrayList<Request>()
    // Keyed by path and query; anything else answers 404.
    val answers = ConcurrentHashMap<String, Answer>()

    private val server: HttpsServer by lazy {
        val store = File(Files.createTempDirectory("tls").toFile(), "server.p12")
        val password = "test-only".toCharArray()
        ProcessBuilder(
            File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-alias", "app",
            "-keyalg", "RSA", "-dname", "CN=app.portal.example", "-ext", "SAN=dns:app.portal.example",
            "-validity", "2", "-storetype", "PKCS12", "-keystore", store.path, "-storepass", String(password),
        ).inheritIO().start().waitFor()
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, password) } }
        val tls = SSLContext.getInstance("TLS")
        /**
         * The trust managers trust the generated self-signed key itself.
         */
        tls.init(
            KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }.keyManagers,
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }.trustManagers,
            null,
        )
        /**
         * HttpsURLConnections opened in this JVM from now on use this context, so they accept the
         * certificate.
         */
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
        /**
         * Binds loopback port 443; a backlog of 0 takes the system default.
         */
        HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/") { exchange ->
                val path = exchange.requestURI.toString()
                val body = exchange.requestBody.readBytes().decodeToString()
                requests += Request(exchange.requestMethod, path, exchange.requestHeaders.getFirst("Cookie"), body)
                val answer = answers[path] ?: Answer(404)
                answer.setCookie?.let { exchange.responseHeaders.add("Set-Cookie", it) }
                val bytes = answer.body.toByteArray()
                // The body length must be sent with the headers before the body is written.
                exchange.sendResponseHeaders(answer.status, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }
    }

    fun reset() {
        // Touching the lazy property starts the server, once per JVM.
        server
        requests.clear()
        answers.clear()
    }
}
