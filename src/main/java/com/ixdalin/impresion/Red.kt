package com.ixdalin.impresion

import java.net.InetSocketAddress
import java.net.Socket
import java.util.Collections

/**
 * Transporte TCP crudo a la impresora (puerto 9100 por defecto).
 */
object Red {
    /** "192.168.1.50:9100" o "192.168.1.50" → host + port. */
    fun partir(direccion: String?): Pair<String, Int> {
        val d = direccion?.trim().orEmpty()
        // Host sin ':' (opcionalmente entre corchetes) y puerto opcional de 2 a 5 dígitos.
        val m = Regex("""^\[?([^\]:]+)]?(?::(\d{2,5}))?$""").find(d)
            ?: throw ErrorTransporte("Dirección inválida: $direccion")
        return m.groupValues[1] to (m.groupValues[2].ifEmpty { "9100" }).toInt()
    }

    fun probar(direccion: String?, timeoutMs: Int = 2500): Boolean {
        val (host, port) = partir(direccion)
        // A failure throws instead of returning false.
        Socket().use { it.connect(InetSocketAddress(host, port), timeoutMs) }
        return true
    }

    fun enviar(direccion: String?, bytes: ByteArray, timeoutMs: Int = 5000) {
        val (host, port) = partir(direccion)
        Socket().use { s ->
            s.connect(InetSocketAddress(host, port), timeoutMs)
            s.soTimeout = timeoutMs
            val out = s.getOutputStream()
            for (trozo in Trozos.partir(bytes, Trozos.TAMANO_RED)) out.write(trozo)
            out.flush()
            // Pequeña pausa antes de cerrar el socket.
            Thread.sleep(150)
        }
    }

    /** Escaneo de red local: prueba {prefijo}.1-254 al puerto 9100 con
        timeout corto y devuelve las que respondieron. Paralelo en lotes. */
    fun escanear(prefijos: List<String>, timeoutMs: Int = 400): List<String> {
        // Synchronized because up to 64 threads append concurrently.
        val encontradas = Collections.synchronizedList(mutableListOf<String>())
        val hilos = mutableListOf<Thread>()
        for (p in prefijos) {
            for (host in 1..254) {
                val ip = "$p.$host"
                hilos += Thread {
                    try {
                        Socket().use {
                            it.connect(InetSocketAddress(ip, 9100), timeoutMs)
                        }
                        encontradas += "$ip:9100"
                    } catch (_: Exception) {}
                }
            }
        }
        // Lotes de 64 hilos.
        hilos.chunked(64).forEach { lote ->
            lote.forEach { it.start() }
            // Each batch waits about timeoutMs + 200 ms. One prefix means 254 hosts in 4 batches,
            // roughly 2.4 s. A thread that is still running after its join is not reflected in the
            // result.
            lote.forEach { it.join(timeoutMs.toLong() + 200) }
        }
        // Sorting is by string, so "x.10" comes before "x.2".
        return encontradas.sorted()
    }
}
