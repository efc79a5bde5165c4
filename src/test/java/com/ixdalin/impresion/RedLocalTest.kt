/*
 * Drives the RedLocal plugin from a Pagina: a server whose identity is saved to a file,
 * connections allowed only by pinned fingerprint, messages, error texts, address listing and
 * service discovery. All events come through one listener on red and are told apart by their tipo
 * and conexion fields. The last test pairs the page with a second RedTransporte in the same
 * process to watch the shutdown from the other side.
 */
package com.ixdalin.impresion

import android.content.Context
import android.net.nsd.NsdManager
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNsdManager
import org.robolectric.shadows.ShadowWifiManager
import java.net.ConnectException
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/** Los trabajos del plugin RedLocal, llamados por la página; sus eventos llegan como "red". */
@RunWith(RobolectricTestRunner::class)
class RedLocalTest {
    private fun opciones(vararg pares: Pair<String, Any>) = JSONObject().apply { pares.forEach { put(it.first, it.second) } }
    /**
     * A successful reply without data yields an empty object, so calls like detenerServidor are
     * checked the same way.
     */
    private fun datos(r: JSONObject) = r.also { assertTrue(it.toString(), it.getBoolean("success")) }.optJSONObject("data") ?: JSONObject()
    /**
     * Fails the test if the reply succeeded, otherwise returns the error text.
     */
    private fun error(r: JSONObject) = r.also { assertFalse(it.toString(), it.getBoolean("success")) }.getJSONObject("error").getString("message")

    /**
     * Port 0 lets the system choose. The real port comes back in puerto, together with the huella.
     */
    private fun iniciar(p: Pagina) = datos(p.llamar("RedLocal", "iniciarServidor", opciones("puerto" to 0)))
    /**
     * With no huellas the pinned list is an empty array.
     */
    private fun conectar(p: Pagina, puerto: Int, vararg huellas: String, timeoutMs: Int = 8000) =
        p.llamar("RedLocal", "conectar", opciones("host" to "127.0.0.1", "puerto" to puerto,
            "huellas" to JSONArray(huellas.toList()), "timeoutMs" to timeoutMs))

    /**
     * Only a refused connection counts as closed. Any other failure propagates and fails the test.
     */
    private fun abierto(puerto: Int) = try { Socket("127.0.0.1", puerto).close(); true } catch (_: ConnectException) { false }

    @Test
    fun elServidorDaSuPuertoYUnaHuellaQueSeGuardaEntreArranques() {
        val pagina = Pagina()
        val servidor = iniciar(pagina)
        val puerto = servidor.getInt("puerto")
        assertNotEquals(0, puerto)
        assertTrue(abierto(puerto))
        val huella = servidor.getString("huella")
        assertEquals(huella, datos(pagina.llamar("RedLocal", "huellaPropia")).getString("huella"))
        // The identity is stored as red-local.p12 in filesDir. A new Pagina after cerrar returns
        // the same huella, so it is loaded rather than regenerated.
        assertTrue(Files.exists(RuntimeEnvironment.getApplication().filesDir.toPath().resolve("red-local.p12")))

        datos(pagina.llamar("RedLocal", "detenerServidor"))
        assertFalse(abierto(puerto))

        pagina.cerrar()
        assertEquals(huella, datos(Pagina().llamar("RedLocal", "huellaPropia")).getString("huella"))
    }

    @Test
    fun conectarSoloConUnaHuellaFijadaYMandarseMensajesHastaCerrar() {
        val pagina = Pagina()
        val red = pagina.escuchar("RedLocal", "red")
        val servidor = iniciar(pagina)
        val puerto = servidor.getInt("puerto")
        val huella = servidor.getString("huella")

        // A wrong pin and an empty pin list both fail with the bare code huella.
        assertEquals("huella", error(conectar(pagina, puerto, "00".repeat(32))))
        assertEquals("huella", error(conectar(pagina, puerto)))

        // The pin matches regardless of case, and the reply gives back the server's own form.
        val conexion = datos(conectar(pagina, puerto, huella.uppercase()))
        assertEquals(huella, conexion.getString("huella"))
        val cliente = conexion.getString("conexion")
        // Connecting to its own server yields two connections: the client one, announced by
        // abierta, and the server one, announced by entrante with the remote address.
        assertEquals(huella, pagina.esperarEvento(red) { it.optString("tipo") == "abierta" }.getString("huella"))
        val entrante = pagina.esperarEvento(red) { it.optString("tipo") == "entrante" }
        val delServidor = entrante.getString("conexion")
        assertEquals("127.0.0.1", entrante.getString("remoto"))

        // Each message arrives as a mensaje event carrying the peer's conexion id.
        datos(pagina.llamar("RedLocal", "enviar", opciones("conexion" to cliente, "datos" to "pedido 17")))
        assertEquals("pedido 17", pagina.esperarEvento(red) { it.optString("conexion") == delServidor && it.optString("tipo") == "mensaje" }.getString("datos"))
        datos(pagina.llamar("RedLocal", "enviar", opciones("conexion" to delServidor, "datos" to "listo")))
        assertEquals("listo", pagina.esperarEvento(red) { it.optString("conexion") == cliente && it.optString("tipo") == "mensaje" }.getString("datos"))

        // The closer gets cerrada with its motivo, and the peer side gets cerrada too. Afterwards
        // the id is gone and enviar names it in the error.
        datos(pagina.llamar("RedLocal", "cerrar", opciones("conexion" to cliente, "motivo" to "fin de turno")))
        assertEquals("fin de turno", pagina.esperarEvento(red) { it.optString("conexion") == cliente && it.optString("tipo") == "cerrada" }.getString("motivo"))
        pagina.esperarEvento(red) { it.optString("conexion") == delServidor && it.optString("tipo") == "cerrada" }

        assertEquals("La conexión $cliente ya no existe",
            error(pagina.llamar("RedLocal", "enviar", opciones("conexion" to cliente, "datos" to "tarde"))))
    }

    @Test
    fun losErroresDeConexionSeLeenComoMensajes() {
        val pagina = Pagina()
        // A refused port is reported with host:port and a hint.
        val cerrado = ServerSocket(0).use { it.localPort }
        assertEquals("El hub no acepta conexiones en 127.0.0.1:$cerrado (¿está abierto IXDALIN?)",
            error(conectar(pagina, cerrado, "ab".repeat(32))))

        // Acepta TCP y no contesta nunca el saludo TLS.
        ServerSocket(0).use { mudo ->
            val aceptados = CopyOnWriteArrayList<Socket>()
            // The accept loop ends when use closes the server socket and accept throws. With
            // timeoutMs 700 the wait fails with the bare code timeout.
            thread(isDaemon = true) { try { while (true) aceptados += mudo.accept() } catch (_: Exception) {} }
            assertEquals("timeout", error(conectar(pagina, mudo.localPort, "ab".repeat(32), timeoutMs = 700)))
            aceptados.forEach { it.close() }
        }

        // Un puerto fuera de rango falla antes de abrir el socket: un fallo no reconocido lleva el
        // destino y la causa.
        assertEquals("No se pudo conectar a 127.0.0.1:70000: port out of range:70000",
            error(conectar(pagina, 70000, "ab".repeat(32))))
    }

    @Test
    fun ipsDaLasDireccionesDelEquipo() {
        exigirEspacioDeRedPrivado()
        val ips = datos(Pagina().llamar("RedLocal", "ips")).getJSONArray("ips")
        assertEquals(listOf("10.77.0.1"), (0 until ips.length()).map { ips.getString(it) })
    }

    @Test
    fun loQueSeAnunciaSeEncuentraAlBuscarYSePierdeAlRetirarlo() {
        val pagina = Pagina()
        val red = pagina.escuchar("RedLocal", "red")
        datos(pagina.llamar("RedLocal", "buscar"))
        datos(pagina.llamar("RedLocal", "anunciar", opciones("nombre" to "Caja 2", "puerto" to 47801,
            "txt" to JSONObject().put("version", "3").put("rol", "hub"))))

        val hallado = pagina.esperarEvento(red) { it.optString("tipo") == "servicio" }
        assertEquals("Caja 2", hallado.getString("nombre"))
        assertEquals("127.0.0.1", hallado.getString("host"))
        assertEquals(47801, hallado.getInt("puerto"))
        assertEquals("3", hallado.getJSONObject("txt").getString("version"))
        assertEquals("hub", hallado.getJSONObject("txt").getString("rol"))

        datos(pagina.llamar("RedLocal", "dejarDeAnunciar"))
        assertEquals("Caja 2", pagina.esperarEvento(red) { it.optString("tipo") == "servicio_perdido" }.getString("nombre"))

        // After dejarDeBuscar, a new announcement raises no event within the one-second wait.
        datos(pagina.llamar("RedLocal", "dejarDeBuscar"))
        datos(pagina.llamar("RedLocal", "anunciar", opciones("nombre" to "Caja 3", "puerto" to 47802)))
        pagina.esperar(1) { false }
        assertFalse(pagina.eventos(red).any { it.optString("nombre") == "Caja 3" })

        // Una búsqueda que el sistema no logra empezar suelta el candado multicast.
        val app = RuntimeEnvironment.getApplication()
        // buscar holds one multicast lock. Failing the single discovery listener must bring the
        // count to 0.
        val wifi = Shadow.extract<ShadowWifiManager>(app.getSystemService(Context.WIFI_SERVICE))
        datos(pagina.llamar("RedLocal", "buscar"))
        assertEquals(1, wifi.activeLockCount)
        Shadow.extract<ShadowNsdManager>(app.getSystemService(Context.NSD_SERVICE)).getDiscoveryListeners("_ixdalin._tcp")!!
            .single().onStartDiscoveryFailed("_ixdalin._tcp", NsdManager.FAILURE_INTERNAL_ERROR)
        assertEquals(0, wifi.activeLockCount)
    }

    @Test
    fun cerrarLaAppDetieneBusquedaAnuncioYConexiones() {
        val otro = CopyOnWriteArrayList<Map<String, Any>>()
        // A second RedTransporte in a temp directory acts as the peer and collects its events in
        // otro.
        val par = RedTransporte(Files.createTempDirectory("par").toFile()) { otro += it }
        val huellaPar = par.iniciarServidor(0)
        try {
            val pagina = Pagina()
            datos(pagina.llamar("RedLocal", "buscar"))
            datos(pagina.llamar("RedLocal", "anunciar", opciones("nombre" to "Caja 4", "puerto" to 47803)))
            datos(conectar(pagina, par.puertoServidor()!!, huellaPar))
            val nsd = Shadow.extract<ShadowNsdManager>(RuntimeEnvironment.getApplication().getSystemService(Context.NSD_SERVICE))
            assertEquals(1, nsd.getDiscoveryListeners("_ixdalin._tcp").orEmpty().size)
            // Closing the activity must remove the discovery listener, end the connection on the
            // peer's side and withdraw the announcement.
            pagina.cerrar()
            assertEquals(0, nsd.getDiscoveryListeners("_ixdalin._tcp").orEmpty().size)

            // The peer's cerrada arrives asynchronously, so it is polled for up to 5 s.
            val fin = System.currentTimeMillis() + 5000
            while (otro.none { it["tipo"] == "cerrada" } && System.currentTimeMillis() < fin) Thread.sleep(20)
            assertTrue(otro.toString(), otro.any { it["tipo"] == "cerrada" })

            // Otra página que busca ya no encuentra el anuncio de la app cerrada.
            val nueva = Pagina()
            val red = nueva.escuchar("RedLocal", "red")
            datos(nueva.llamar("RedLocal", "buscar"))
            nueva.esperar(1) { false }
            assertFalse(nueva.eventos(red).any { it.optString("nombre") == "Caja 4" })
        } finally {
            // Closes the peer even when an assertion fails.
            par.cerrarTodo()
        }
    }
}
