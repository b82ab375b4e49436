// Stand-in for the licence server of www.church-site.example, which can't be had here. It always refuses: each
// regmail gets a refusal made from the request, never the e-mail alone. HTTPS on loopback port 443, with the key
// pair that res.sh makes; stubs/hosts points the server's name here for the tests' JVM.
package org.renneno.telg.stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object LicenceServer {
    fun start(): HttpsServer {
        val password = "changeit".toCharArray()
        val store = KeyStore.getInstance("PKCS12")
        FileInputStream("target/stub.jks").use { store.load(it, password) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(store, password)
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(keys.keyManagers, null, null)

        val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.createContext("/himnario/index.php") { exchange ->
            val regmail = exchange.requestURI.rawQuery.orEmpty().split("&")
                .firstOrNull { it.startsWith("regmail=") }.orEmpty().removePrefix("regmail=")
            val body = "El correo ${URLDecoder.decode(regmail, "UTF-8")} no está registrado".toByteArray()
            exchange.responseHeaders.add("Content-Type", "text/plain; charset=utf-8")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        return server
    }
}
