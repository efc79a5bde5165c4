// Sustituto: una impresora de red. Escucha TCP en la dirección y el puerto dados
// y guarda todos los bytes que recibe.
package com.ixdalin.impresion.sustitutos

import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

class ImpresoraRed(direccion: String = "127.0.0.1", puerto: Int = 0) : AutoCloseable {
    private val escucha = ServerSocket().apply {
        reuseAddress = true
        bind(InetSocketAddress(InetAddress.getByName(direccion), puerto))
    }
    private val bytes = ByteArrayOutputStream()
    val puerto: Int get() = escucha.localPort

    init {
        thread(isDaemon = true, name = "impresora-red") {
            while (!escucha.isClosed) {
                val cliente = try { escucha.accept() } catch (_: Exception) { break }
                thread(isDaemon = true) {
                    cliente.use { c ->
                        val b = ByteArray(4096)
                        while (true) {
                            val n = c.getInputStream().read(b)
                            if (n < 0) break
                            // Bytes from every connection go into one shared buffer, and nothing
                            // is ever sent back to the client.
                            synchronized(bytes) { bytes.write(b, 0, n) }
                        }
                    }
                }
            }
        }
    }

    fun recibido(): ByteArray = synchronized(bytes) { bytes.toByteArray() }

    override fun close() = escucha.close()
}
