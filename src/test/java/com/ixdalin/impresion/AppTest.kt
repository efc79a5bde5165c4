/*
 * Starts the app through Pagina and checks that a page call reaches each of the two registered
 * plugins and gets an answer back over the Capacitor bridge.
 */
package com.ixdalin.impresion

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.ServerSocket

/** La app arranca y la página llega a los dos plugins por el puente de Capacitor. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun lasLlamadasDeLaPaginaLleganALosDosPlugins() {
        val pagina = Pagina()

        val huella = pagina.llamar("RedLocal", "huellaPropia")
        assertTrue(huella.toString(), huella.getBoolean("success"))
        assertTrue(Regex("[0-9a-f]{64}").matches(huella.getJSONObject("data").getString("huella")))

        // Binding port 0 and closing the socket at once gives a port with no listener. probar then
        // answers with success true and reports the failure as ok false plus a message inside
        // data.
        val cerrado = ServerSocket(0).use { it.localPort }
        val prueba = pagina.llamar("Impresion", "probar",
            JSONObject().put("transporte", "red").put("direccion", "127.0.0.1:$cerrado"))
        assertTrue(prueba.getBoolean("success"))
        assertFalse(prueba.getJSONObject("data").getBoolean("ok"))
        assertEquals("No responde en 127.0.0.1:$cerrado", prueba.getJSONObject("data").getString("mensaje"))
    }
}
