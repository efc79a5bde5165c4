/*
 * Pins the rules print jobs rely on: splitting an address into host and port, cutting data into
 * chunks, and turning an exception into a short message for the user. Each check compares an exact
 * result, so a change in wording or in a default fails here.
 */
package com.ixdalin.impresion

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test
import java.io.IOException

/** Las reglas en que descansan los trabajos de impresión. */
class ReglasTest {
    @Test
    fun redPartirSeparaHostYPuertoConEl9100PorDefecto() {
        // Spaces and brackets around the host are dropped, and a missing port becomes 9100.
        assertEquals("192.0.2.50" to 9100, Red.partir(" 192.0.2.50 "))
        assertEquals("192.0.2.50" to 515, Red.partir("192.0.2.50:515"))
        assertEquals("caja.local" to 9100, Red.partir("[caja.local]"))
        // Each bad input must throw ErrorTransporte with a message that repeats the input, so null
        // appears as the word null.
        for (mala in listOf(null, "", "192.0.2.50:9", "192.0.2.50:123456", "fe80::1")) {
            try { Red.partir(mala); fail(mala) } catch (e: ErrorTransporte) { assertEquals("Dirección inválida: $mala", e.message) }
        }
    }

    @Test
    fun trozosPartirCortaEnOrdenSinPerderBytes() {
        val datos = ByteArray(10000) { it.toByte() }
        val trozos = Trozos.partir(datos, Trozos.TAMANO_USB)
        // Traced: 10000 bytes at 4096 each give 4096, 4096, then 10000 - 8192 = 1808; this holds
        // only while TAMANO_USB is 4096.
        assertEquals(listOf(4096, 4096, 1808), trozos.map { it.size })
        assertArrayEquals(datos, trozos.reduce { a, b -> a + b })
        // Empty data gives an empty list, while a size of zero must throw.
        assertEquals(0, Trozos.partir(ByteArray(0), 20).size)
        try { Trozos.partir(datos, 0); fail() } catch (_: IllegalArgumentException) { }
    }

    @Test
    fun erroresLegibleEligeLaPrimeraRamaQueCoincide() {
        fun legible(e: Throwable, transporte: String = "bluetooth", direccion: String? = "00:11:22:33:44:55") =
            Errores.legible(e, transporte, direccion)

        assertEquals("Impresora ocupada", legible(ErrorTransporte("Impresora ocupada")))
        assertEquals("Sin permiso de Bluetooth: acéptalo en la app", legible(SecurityException()))
        assertEquals("Bluetooth apagado", legible(IOException("Adapter is OFF")))
        assertEquals("Impresora no emparejada: emparéjala en la app", legible(IOException("Dispositivo no emparejado")))
        // The text 'paper out, timeout' also contains timeout, yet it must read Sin papel, so the
        // paper rule has to win over the no-response rule checked below.
        assertEquals("Sin papel", legible(IOException("paper out, timeout")))
        assertEquals("Tapa abierta", legible(IOException("Cover open")))
        assertEquals("No responde en 00:11:22:33:44:55", legible(IOException("read failed, socket might closed or timeout, read ret: -1")))
        assertEquals("No responde", legible(IOException("Connection refused"), "red", null))
        assertEquals("Sin permiso USB: acepta el diálogo", legible(IOException("USB access denied"), "usb"))
        assertEquals("Sin permiso USB: acepta el diálogo", legible(SecurityException("USB permission denied"), "usb"))
        assertEquals("No se encontró la impresora en 0416:5011", legible(IOException("No such device"), "usb", "0416:5011"))
        assertEquals("Dirección inválida: xyz", legible(IllegalArgumentException("dirección inválida"), "usb", "xyz"))
        assertEquals("No responde en 192.0.2.9", legible(IllegalStateException("algo raro"), "red", "192.0.2.9"))
        // Under usb, an unmatched message longer than 120 characters is cut to 120; with no
        // message at all, the fixed fallback text is used.
        assertEquals("x".repeat(120), legible(IllegalStateException("x".repeat(200)), "usb"))
        assertEquals("Error de impresión", legible(IllegalStateException(), "usb"))
    }
}
