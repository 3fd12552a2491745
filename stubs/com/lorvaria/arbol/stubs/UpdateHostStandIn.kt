// Stand-in for the user's update host (a NAS serving version.json over HTTPS), for Robolectric runs
// and the start command: a small HTTPS server on 127.0.0.1 that serves the files of one folder. Its
// certificate is a self-signed EC certificate for the IP address 127.0.0.1, made in code when the
// server starts, and start() installs an SSLContext that trusts it as this JVM's default, so the
// app's HttpsURLConnection reaches the server as a phone reaches a NAS with a trusted certificate.
// Set the update address to start(folder) + "version.json".
package com.lorvaria.arbol.stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

object UpdateHostStandIn {
    private var server: HttpsServer? = null

    /**
     * Serves [folder] on https://127.0.0.1:[port]/ (0 picks a free port) and returns that base
     * address. A running server is stopped first.
     */
    fun start(folder: File, port: Int = 0): String {
        stop()
        val keys = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        val certificate = selfSigned(keys.public.encoded) { tbs ->
            Signature.getInstance("SHA256withECDSA").run { initSign(keys.private); update(tbs); sign() }
        }
        val password = "stand-in".toCharArray()
        val store = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setKeyEntry("host", keys.private, password, arrayOf(certificate))
        }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(store, password) }.keyManagers
        // Trusts this certificate only: nothing else is reached over HTTPS in these runs.
        val trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(store) }.trustManagers
        val tls = SSLContext.getInstance("TLS").apply { init(keyManagers, trustManagers, null) }
        SSLContext.setDefault(tls)
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
        val root = folder.canonicalFile
        val https = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        https.httpsConfigurator = HttpsConfigurator(tls)
        https.createContext("/") { exchange ->
            val file = File(root, exchange.requestURI.path).canonicalFile
            val body = if (file.isFile && file.path.startsWith(root.path + File.separator)) file.readBytes() else null
            if (body == null) exchange.sendResponseHeaders(404, -1)
            else {
                exchange.responseHeaders.add("Content-Type", if (file.name.endsWith(".json")) "application/json" else "application/octet-stream")
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.write(body)
            }
            exchange.close()
        }
        https.start()
        server = https
        return "https://127.0.0.1:${https.address.port}/"
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** A DER-encoded X.509 v3 certificate for CN=127.0.0.1 with the IP 127.0.0.1 as subject alternative name. */
    private fun selfSigned(publicKey: ByteArray, sign: (ByteArray) -> ByteArray): X509Certificate {
        val ecdsaSha256 = der(0x30, hex("06082A8648CE3D040302"))
        val name = der(0x30, der(0x31, der(0x30, hex("0603550403"), der(0x0C, "127.0.0.1".toByteArray()))))
        val time = SimpleDateFormat("yyMMddHHmmss'Z'").apply { timeZone = TimeZone.getTimeZone("UTC") }
        val now = System.currentTimeMillis()
        val validity = der(0x30, der(0x17, time.format(Date(now - 86_400_000L)).toByteArray()),
            der(0x17, time.format(Date(now + 3_650L * 86_400_000L)).toByteArray()))
        val altName = der(0x30, hex("0603551D11"), der(0x04, der(0x30, der(0x87, byteArrayOf(127, 0, 0, 1)))))
        val tbs = der(0x30, der(0xA0, der(0x02, byteArrayOf(2))), der(0x02, byteArrayOf(1)), ecdsaSha256, name,
            validity, name, publicKey, der(0xA3, der(0x30, altName)))
        val encoded = der(0x30, tbs, ecdsaSha256, der(0x03, byteArrayOf(0) + sign(tbs)))
        return CertificateFactory.getInstance("X.509").generateCertificate(encoded.inputStream()) as X509Certificate
    }

    private fun der(tag: Int, vararg parts: ByteArray): ByteArray {
        val body = parts.fold(ByteArray(0)) { all, part -> all + part }
        val size = body.size
        val length = when {
            size < 0x80 -> byteArrayOf(size.toByte())
            size < 0x100 -> byteArrayOf(0x81.toByte(), size.toByte())
            else -> byteArrayOf(0x82.toByte(), (size shr 8).toByte(), size.toByte())
        }
        return byteArrayOf(tag.toByte()) + length + body
    }

    private fun hex(text: String) = ByteArray(text.length / 2) { text.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}
