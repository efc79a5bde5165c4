/*
 * Drives the app as a page from a JSON list of calls and prints both sides: each call sent, every
 * message Capacitor returned to the page, and the bytes each printer from the sustitutos package
 * received. Printers, permissions and both listeners are set up before the loop, so every call
 * finds them. Output is read only after the network printer is closed.
 */
package com.ixdalin.impresion

import com.ixdalin.impresion.sustitutos.ImpresoraBle
import com.ixdalin.impresion.sustitutos.ImpresoraRed
import com.ixdalin.impresion.sustitutos.ImpresoraSpp
import com.ixdalin.impresion.sustitutos.ImpresoraUsb
import com.ixdalin.impresion.sustitutos.ServiciosAndroid
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * El ejemplo del README, no una prueba (su nombre lo deja fuera de `mvn test`): arranca la app
 * con los sustitutos de stubs/ y los permisos aceptados, hace de página con las llamadas del
 * archivo JSON de -Dllamadas y muestra lo que recibe la página y cada impresora.
 */
@RunWith(RobolectricTestRunner::class)
class EjemploApp {
    @Test
    fun correr() {
        // Each entry needs pluginId and methodName, while options may be left out and becomes an
        // empty object. The path comes from the llamadas property, else the bundled example.
        val llamadas = JSONArray(File(System.getProperty("llamadas") ?: "ejemplo/llamadas.json").readText())
        val pagina = Pagina()
        pagina.concederPermisos()
        val red = ImpresoraRed("127.0.0.1", 9100)
        val usb = ImpresoraUsb(0x0416, 0x5011, conPermiso = true)
        val spp = ImpresoraSpp("00:11:22:33:44:55")
        val ble = ImpresoraBle("11:22:33:44:55:66")
        pagina.escuchar("Impresion", "permisoUsb")
        pagina.escuchar("RedLocal", "red")

        // mostrados counts messages already printed, so each round prints only what arrived since
        // the previous call, events included.
        var mostrados = 0
        fun mostrar() {
            pagina.recibido.drop(mostrados).forEach { println("<- $it") }
            mostrados = pagina.recibido.size
        }
        for (i in 0 until llamadas.length()) {
            val l = llamadas.getJSONObject(i)
            val opciones = l.optJSONObject("options") ?: JSONObject()
            println("-> ${l.getString("pluginId")}.${l.getString("methodName")} $opciones")
            pagina.llamar(l.getString("pluginId"), l.getString("methodName"), opciones, segundos = 30)
            // Idling one second with a condition that never matches lets events that come after
            // the reply still be printed in this round.
            pagina.esperar(1) { false }
            mostrar()
        }
        // The network printer's bytes are read after closing it and a short pause, as they may
        // still be in flight.
        red.close()
        Thread.sleep(300)

        fun hex(b: ByteArray) = b.joinToString(" ") { "%02x".format(it) }
        println("impresora red 127.0.0.1:9100: ${hex(red.recibido())}")
        println("impresora usb 0416:5011: ${hex(usb.recibido())}")
        println("impresora bluetooth 00:11:22:33:44:55: ${hex(spp.recibido())}")
        println("impresora ble 11:22:33:44:55:66: ${hex(ble.recibido())}")
        // activo gives null when the service is not running, and then the line prints ninguna.
        val servicio = ServiciosAndroid.activo(ImpresionService::class.java)
        val aviso = servicio?.let { shadowOf(it).lastForegroundNotification }
        println("notificación: " + (aviso?.let { "${shadowOf(it).contentTitle} / ${shadowOf(it).contentText}" } ?: "ninguna"))
    }
}
