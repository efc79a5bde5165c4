/*
 * Keeps a self-signed EC certificate in a PKCS12 keystore file, serves WebSocket over TLS with it,
 * and dials other hosts over wss, trusting only certificates whose SHA-256 fingerprint is in a
 * given list. Incoming and outgoing sockets are stored in two concurrent maps under ids taken from
 * one shared counter, so enviar and cerrar can address either kind by id alone. Library callbacks
 * turn open, message and close events into maps with a "tipo" key and pass them to oyente. The
 * keystore is loaded or created lazily on first use and then cached. iniciarServidor blocks until
 * the listener starts or fails, and conectar blocks until the handshake ends or times out.
 */
package com.ixdalin.impresion

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.math.BigInteger
import java.net.InetSocketAddress
import java.net.URI
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLParameters
import javax.net.ssl.X509TrustManager

import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.java_websocket.WebSocket
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.handshake.ServerHandshake
import org.java_websocket.server.DefaultSSLWebSocketServerFactory
import org.java_websocket.server.WebSocketServer

/**
 * Transporte WebSocket sobre TLS por la LAN.
 *
 * El servidor presenta un certificado autofirmado guardado en un keystore
 * local; el cliente solo acepta servidores cuya huella SHA-256 esté en la
 * lista que recibe.
 */
class RedTransporte(
    private val directorio: File,
    private val oyente: (Map<String, Any>) -> Unit,
) {

    /**
     * One counter feeds both prefixes, so ids never repeat across maps; for example, an outgoing
     * connection followed by an incoming one yields "c-1" and then "s-2".
     */
    private val secuencia = AtomicLong(0)
    /**
     * An entry is added only in Cliente.onOpen, so a connection that never opened is never listed
     * here.
     */
    private val clientes = ConcurrentHashMap<String, Cliente>()
    /**
     * Keys are the ids attached to each socket in Servidor.onOpen.
     */
    private val entrantes = ConcurrentHashMap<String, WebSocket>()
    /**
     * This is set only after the listener has confirmed its start, and it is cleared by
     * detenerServidor.
     */
    private var servidor: Servidor? = null

    private var almacen: KeyStore? = null

    // ---------- llaves propias ----------

    @Synchronized
    private fun almacen(): KeyStore {
        // @Synchronized plus this cache keep concurrent first calls from generating and writing
        // two different keys.
        almacen?.let { return it }
        val archivo = File(directorio, ARCHIVO)
        val store = KeyStore.getInstance("PKCS12")
        if (archivo.exists()) {
            try {
                FileInputStream(archivo).use { store.load(it, CLAVE) }
                // A file that loads but has no entry under ALIAS is treated as missing and gets
                // replaced.
                if (store.getCertificate(ALIAS) != null) {
                    almacen = store
                    return store
                }
            } catch (_: Exception) {
                // Corrupto: se regenera abajo.
            }
        }
        val par = KeyPairGenerator.getInstance("EC").apply {
            initialize(ECGenParameterSpec("secp256r1"), SecureRandom())
        }.generateKeyPair()
        val nombre = X500Name("CN=IXDALIN red local")
        // The serial is a random 64-bit value plus one, so it is never zero. Validity starts one
        // day (86,400,000 ms) back, so a peer whose clock is up to a day behind still accepts it,
        // and lasts about ten 365-day years. Issuer equals subject, and basic constraints mark it
        // as not a CA.
        val certificado = JcaX509CertificateConverter().getCertificate(
            JcaX509v3CertificateBuilder(
                nombre,
                BigInteger(64, SecureRandom()).abs().add(BigInteger.ONE),
                Date(System.currentTimeMillis() - 86_400_000L),
                Date(System.currentTimeMillis() + 10L * 365 * 24 * 3600 * 1000L),
                nombre,
                par.public,
            ).addExtension(Extension.basicConstraints, false, BasicConstraints(false))
                .build(JcaContentSignerBuilder("SHA256withECDSA").build(par.private)),
        )
        // A fresh KeyStore must be loaded, here as empty, before setKeyEntry will accept entries.
        store.load(null, null)
        store.setKeyEntry(ALIAS, par.private, CLAVE, arrayOf(certificado))
        directorio.mkdirs()
        // This overwrites any unreadable file found earlier.
        FileOutputStream(archivo).use { store.store(it, CLAVE) }
        almacen = store
        return store
    }

    /**
     * Peers pin this value: 64 lowercase hex characters.
     */
    fun huellaPropia(): String =
        huellaDe(almacen().getCertificate(ALIAS) as X509Certificate)

    private fun llavePrivada(): PrivateKey = almacen().getKey(ALIAS, CLAVE) as PrivateKey

    /**
     * Only key managers are given, so the server presents its certificate. Null trust managers
     * leave client verification to the provider defaults.
     */
    private fun contextoServidor(): SSLContext {
        val llaves = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply {
            init(almacen(), CLAVE)
        }
        return SSLContext.getInstance("TLS").apply {
            init(llaves.keyManagers, null, SecureRandom())
        }
    }

    // ---------- servidor ----------

    @Synchronized
    fun iniciarServidor(puerto: Int): String {
        // Computing this first forces the keystore to exist. A server that is already running
        // returns the same fingerprint.
        val huella = huellaPropia()
        if (servidor != null) return huella

        val nuevo = Servidor(puerto)
        // This lets a restart bind a port that still has connections lingering from a previous
        // listener.
        nuevo.isReuseAddr = true
        nuevo.setWebSocketFactory(DefaultSSLWebSocketServerFactory(contextoServidor()))
        nuevo.start()
        // La librería no confirma que el puerto se haya tomado: se espera a
        // onStart o a una falla del listener, hasta 5 segundos.
        val cuando = System.currentTimeMillis()
        // Polls every 20 ms. It stops on onStart, on a listener error captured in falla, or after
        // 5 s.
        while (!nuevo.iniciado && nuevo.falla == null && System.currentTimeMillis() - cuando < 5_000) {
            Thread.sleep(20)
        }
        // A timeout and a failure both end here, and stop releases the listener thread before the
        // throw.
        if (!nuevo.iniciado) {
            try {
                nuevo.stop(200)
            } catch (_: Exception) {
            }
            val motivo = nuevo.falla?.message ?: "no respondió"
            throw IllegalStateException("No se pudo abrir el puerto $puerto: $motivo")
        }
        // It is published only after a confirmed start, so a failed attempt leaves servidor null
        // and a later call can retry.
        servidor = nuevo
        return huella
    }

    /** Puerto donde quedó escuchando, o null si no hay servidor. */
    fun puertoServidor(): Int? = servidor?.port

    @Synchronized
    fun detenerServidor() {
        // Clearing the field before stopping makes a repeated call return at once.
        val s = servidor ?: return
        servidor = null
        try {
            s.stop(1_000)
        } catch (_: Exception) {
        }
        // After this, enviar on an old incoming id throws. Close callbacks that arrive later find
        // nothing to remove and emit no "cerrada" event.
        entrantes.clear()
    }

    // ---------- cliente ----------

    /**
     * Conecta por wss al host dado. Si la huella del certificado presentado no
     * es una de [huellas], el saludo TLS se rechaza.
     */
    fun conectar(host: String, puerto: Int, huellas: List<String>, timeoutMs: Long = 8_000): Pair<String, String> {
        if (huellas.isEmpty()) throw IllegalArgumentException("huella")
        // Lowercased to match huellaDe, which always emits lowercase hex.
        val fija = huellas.map { it.lowercase() }.toSet()
        val pinning = Pinning(fija)
        val tls = SSLContext.getInstance("TLS").apply { init(null, arrayOf(pinning), SecureRandom()) }

        val anfitrion = if (':' in host) "[$host]" else host
        val id = "c-${secuencia.incrementAndGet()}"
        val cliente = Cliente(id, URI("wss://$anfitrion:$puerto/"), pinning)
        cliente.setSocketFactory(tls.socketFactory)
        // Sin detección de conexión perdida por ping.
        cliente.connectionLostTimeout = 0

        // An interrupted wait counts as not opened.
        val abrio = try {
            cliente.connectBlocking(timeoutMs, TimeUnit.MILLISECONDS)
        } catch (_: InterruptedException) {
            false
        }
        if (!abrio || !cliente.abierto) {
            try {
                cliente.closeConnection(1000, "fallo")
            } catch (_: Exception) {
            }
            // This removes the entry in case onOpen ran after the wait gave up.
            clientes.remove(id)
            // A pin rejection is checked first because the failed TLS handshake also sets
            // cliente.error.
            throw when {
                pinning.rechazada -> IllegalStateException("huella")
                cliente.error == null -> IllegalStateException("timeout")
                // Se traduce el mensaje crudo a uno legible con el destino.
                else -> IllegalStateException(legible(cliente.error!!, "$host:$puerto"))
            }
        }
        // Returns the id and the fingerprint the server presented, or "" if none was recorded.
        return id to (pinning.huella ?: "")
    }

    /** Traduce un error de conexión a un mensaje legible para el usuario. */
    private fun legible(error: Exception, donde: String): String {
        // Branches are tested in order on the lowercase text. For example, "SSL handshake timed
        // out" yields "timeout", because the timeout branch comes before the handshake one.
        val raw = (error.message ?: error.javaClass.simpleName).lowercase()
        return when {
            "refused" in raw -> "El hub no acepta conexiones en $donde (¿está abierto IXDALIN?)"
            "timed out" in raw || "timeout" in raw -> "timeout"
            "unreachable" in raw || "no route" in raw -> "No se llega a $donde: revisa que estén en el mismo WiFi"
            "handshake" in raw || "ssl" in raw || "certificate" in raw -> "Falló el cifrado con $donde"
            else -> "No se pudo conectar a $donde: ${error.message ?: error.javaClass.simpleName}"
        }
    }

    // ---------- envío y cierre ----------

    fun enviar(conexion: String, datos: String) {
        // Incoming ids are tried first. The "s-" and "c-" prefixes mean at most one map holds a
        // given id.
        val socket = entrantes[conexion] ?: clientes[conexion]
            ?: throw IllegalStateException("La conexión $conexion ya no existe")
        socket.send(datos)
    }

    /**
     * An unknown id is silently ignored. The "cerrada" event comes later from the matching
     * onClose.
     */
    fun cerrar(conexion: String, motivo: String?) {
        entrantes[conexion]?.close(1000, motivo ?: "")
        clientes[conexion]?.close(1000, motivo ?: "")
    }

    fun cerrarTodo() {
        // The values are copied first because each close can trigger onClose, which removes
        // entries from the map.
        clientes.values.toList().forEach {
            try {
                it.close()
            } catch (_: Exception) {
            }
        }
        detenerServidor()
    }

    // ---------- internos ----------

    /** X509TrustManager que acepta solo servidores cuya huella esté en [huellas] y guarda la presentada. */
    private class Pinning(private val huellas: Set<String>) : X509TrustManager {
        /**
         * This is recorded before the membership check, so it holds the presented fingerprint even
         * when the server is rejected.
         */
        @Volatile
        var huella: String? = null

        @Volatile
        var rechazada = false

        /**
         * Any client certificate is refused; this manager is only used for outgoing connections.
         */
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) =
            throw CertificateException("sin clientes")

        /**
         * Only the leaf certificate is hashed. Chain, expiry and host name are not checked here,
         * so identity rests on the fingerprint alone.
         */
        override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String) {
            val certificado = chain?.firstOrNull() ?: run {
                rechazada = true
                throw CertificateException("huella")
            }
            val h = huellaDe(certificado)
            huella = h
            if (h !in huellas) {
                rechazada = true
                throw CertificateException("huella")
            }
        }

        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }

    /**
     * InetSocketAddress(puerto) binds the wildcard address, so the server listens on every
     * interface.
     */
    private inner class Servidor(puerto: Int) : WebSocketServer(InetSocketAddress(puerto)) {

        @Volatile
        var iniciado = false

        @Volatile
        var falla: Exception? = null

        override fun onStart() {
            iniciado = true
        }

        override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
            val id = "s-${secuencia.incrementAndGet()}"
            // The id travels with the socket, so later callbacks recover it without searching
            // entrantes.
            conn.setAttachment(id)
            entrantes[id] = conn
            oyente(
                mapOf(
                    "tipo" to "entrante",
                    "conexion" to id,
                    "remoto" to (conn.remoteSocketAddress?.address?.hostAddress ?: ""),
                ),
            )
        }

        override fun onMessage(conn: WebSocket, message: String) {
            // Sockets without an id are ignored.
            val id = conn.getAttachment<String>() ?: return
            oyente(mapOf("tipo" to "mensaje", "conexion" to id, "datos" to message))
        }

        override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {
            val id = conn.getAttachment<String>() ?: return
            // The event fires only when this call removed the entry, so each id reports "cerrada"
            // at most once.
            if (entrantes.remove(id) != null) {
                oyente(mapOf("tipo" to "cerrada", "conexion" to id, "motivo" to (reason ?: "")))
            }
        }

        /**
         * Errors on individual connections are dropped. Only a listener failure before start is
         * kept.
         */
        override fun onError(conn: WebSocket?, ex: Exception) {
            // Con conn nulo la falla es del listener: se guarda para iniciarServidor.
            if (conn == null && !iniciado) {
                falla = ex
            }
        }
    }

    private inner class Cliente(
        val id: String,
        uri: URI,
        val pinning: Pinning,
    ) : WebSocketClient(uri) {

        @Volatile
        var abierto = false

        @Volatile
        var error: Exception? = null

        /**
         * Registering here, not in conectar, means only opened clients are reachable through
         * enviar.
         */
        override fun onOpen(handshakedata: ServerHandshake) {
            abierto = true
            clientes[id] = this
            oyente(mapOf("tipo" to "abierta", "conexion" to id, "huella" to (pinning.huella ?: "")))
        }

        override fun onMessage(message: String) {
            oyente(mapOf("tipo" to "mensaje", "conexion" to id, "datos" to message))
        }

        /**
         * A client that never opened is absent from the map and emits no "cerrada" event.
         */
        override fun onClose(code: Int, reason: String?, remote: Boolean) {
            if (clientes.remove(id) != null) {
                oyente(mapOf("tipo" to "cerrada", "conexion" to id, "motivo" to (reason ?: "")))
            }
        }

        override fun onError(ex: Exception) {
            // Only the latest error is kept. conectar reads it after connectBlocking returns to
            // build its message.
            error = ex
        }

        // Hostname verification: la identidad es la huella, no el nombre del host.
        override fun onSetSSLParameters(sslParameters: SSLParameters) = Unit
    }

    companion object {
        private const val ALIAS = "red"
        private const val ARCHIVO = "red-local.p12"

        // Clave del keystore local.
        private val CLAVE = "ixdalin-red-local".toCharArray()

        /**
         * Hashes the DER encoding with SHA-256 and writes each byte as two lowercase hex digits,
         * giving 64 characters; a byte 0xAB becomes "ab".
         */
        fun huellaDe(certificado: X509Certificate): String =
            MessageDigest.getInstance("SHA-256")
                .digest(certificado.encoded)
                .joinToString("") { "%02x".format(it) }
    }
}
