/*
 * Calls each method of the Impresion plugin through a real Pagina, so every request crosses
 * MainActivity and the Capacitor bridge as a page call would. Printers from the sustitutos package
 * receive the bytes. Robolectric shadows answer for permissions, window, power and services.
 * Helpers build options, Base64-encode the job and unwrap replies. The tests compare what each
 * printer got against the job, with or without the reset prefix as each case expects.
 */
package com.ixdalin.impresion

import android.Manifest
import android.content.Context
import android.os.PowerManager
import android.provider.Settings
import android.util.Base64
import android.view.WindowManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.ixdalin.impresion.sustitutos.ImpresoraBle
import com.ixdalin.impresion.sustitutos.ImpresoraRed
import com.ixdalin.impresion.sustitutos.ImpresoraSpp
import com.ixdalin.impresion.sustitutos.ImpresoraUsb
import com.ixdalin.impresion.sustitutos.ServiciosAndroid
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowPowerManager

/** Los trabajos del plugin Impresion, llamados por la página a través de MainActivity. */
@RunWith(RobolectricTestRunner::class)
class ImpresionTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The values cycle through 0..250, so a dropped, repeated or reordered byte among the 1500
     * changes the array and fails assertArrayEquals.
     */
    private val trabajo = ByteArray(1500) { (it % 251).toByte() }
    /**
     * Expected before the job on direct usb, bluetooth and ble prints. The network print, the BLE
     * fallback and the USB retry after permission are expected without it.
     */
    private val reset = byteArrayOf(0x1B, 0x40)

    /**
     * Pairs become keys of a fresh JSONObject in order, and a repeated key keeps the last value.
     */
    private fun opciones(vararg pares: Pair<String, Any>) = JSONObject().apply { pares.forEach { put(it.first, it.second) } }
    /**
     * Returns the whole reply, not only data, so callers can check success or the error message.
     * Bytes go as Base64 without line breaks.
     */
    private fun imprimir(p: Pagina, transporte: String, direccion: String, bytes: ByteArray = trabajo) =
        p.llamar("Impresion", "imprimir", opciones("transporte" to transporte, "direccion" to direccion,
            "bytes" to Base64.encodeToString(bytes, Base64.NO_WRAP)))
    /**
     * getJSONObject throws if the reply is an error without data, so callers only see ok and
     * mensaje.
     */
    private fun probar(p: Pagina, transporte: String, direccion: String) =
        p.llamar("Impresion", "probar", opciones("transporte" to transporte, "direccion" to direccion)).getJSONObject("data")

    /** Lo que recibe una impresora de red llega tras cerrar el socket: se espera un poco. */
    private fun esperarBytes(n: Int, leer: () -> ByteArray): ByteArray {
        // Polls every 20 ms for up to 5 s until at least n bytes arrived, then returns whatever is
        // there. A short read therefore fails in the caller's assertion, not here.
        val fin = System.currentTimeMillis() + 5000
        while (leer().size < n && System.currentTimeMillis() < fin) Thread.sleep(20)
        return leer()
    }

    @Test
    fun detectarEncuentraBluetoothUsbYRedDentroDelEspacioDeRedPrivado() {
        exigirEspacioDeRedPrivado()
        val pagina = Pagina()
        pagina.concederPermisos()
        ImpresoraSpp("00:11:22:33:44:55", "Caja 1")
        ImpresoraUsb(0x0416, 0x5011, conPermiso = true, nombre = "POS-80")
        ImpresoraRed("10.77.0.1", 9100).use {
            // Detection gets 30 s. The comparison is order-sensitive: bluetooth, then usb, then
            // red. The red entry is named from its address and port.
            val lista = pagina.llamar("Impresion", "detectar", segundos = 30).getJSONObject("data").getJSONArray("impresoras")
            val vistas = (0 until lista.length()).map { lista.getJSONObject(it) }
                .map { Triple(it.getString("transporte"), it.getString("direccion"), it.getString("nombre")) }
            assertEquals(listOf(Triple("bluetooth", "00:11:22:33:44:55", "Caja 1"), Triple("usb", "0416:5011", "POS-80"),
                Triple("red", "10.77.0.1:9100", "Impresora de red 10.77.0.1:9100")), vistas)
        }
    }

    @Test
    fun emparejarPidePermisoYContestaTantoSiSeAceptaComoSiSeNiega() {
        val pagina = Pagina()
        // The device starts unbonded and the shadow is told createBond succeeds, so emparejar has
        // a bond to make.
        val d = ImpresoraSpp.emparejar("AA:BB:CC:DD:EE:01", "Nueva")
        shadowOf(d).setBondState(android.bluetooth.BluetoothDevice.BOND_NONE)
        shadowOf(d).setCreatedBond(true)

        // The address is sent in lowercase while the device was registered in uppercase, so the
        // call succeeds only if the plugin matches regardless of case. mandar is used because the
        // call blocks on the permission request.
        val id = pagina.mandar("Impresion", "emparejar", opciones("direccion" to "aa:bb:cc:dd:ee:01"))
        assertEquals(setOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN),
            pagina.contestarPermisos(aceptar = true))
        val aceptado = pagina.esperar(10) { it.optString("callbackId") == id }!!.getJSONObject("data")
        assertTrue(aceptado.getBoolean("ok"))

        // Negado: probar e imprimir por Bluetooth contestan a la página con el error del transporte.
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        // After denial, probar asks again. Refusing yields a successful reply whose data carries
        // the Bluetooth permission message.
        val id2 = pagina.mandar("Impresion", "probar", opciones("transporte" to "bluetooth", "direccion" to "AA:BB:CC:DD:EE:01"))
        pagina.contestarPermisos(aceptar = false)
        val negado = pagina.esperar(10) { it.optString("callbackId") == id2 }!!.getJSONObject("data")
        assertEquals("Sin permiso de Bluetooth: acéptalo en la app", negado.getString("mensaje"))
        // The same refusal on imprimir over ble gives success false instead.
        val id3 = pagina.mandar("Impresion", "imprimir", opciones("transporte" to "ble", "direccion" to "AA:BB:CC:DD:EE:01",
            "bytes" to Base64.encodeToString(trabajo, Base64.NO_WRAP)))
        pagina.contestarPermisos(aceptar = false)
        assertFalse(pagina.esperar(10) { it.optString("callbackId") == id3 }!!.getBoolean("success"))
    }

    @Test
    fun probarEImprimirPorCadaTransporteLleganALaImpresora() {
        val pagina = Pagina()
        pagina.concederPermisos()
        val red = ImpresoraRed()
        val usb = ImpresoraUsb(0x0416, 0x5011, conPermiso = true)
        val ble = ImpresoraBle("11:22:33:44:55:66")

        // Only the network job is polled and compared without the reset prefix.
        red.use {
            assertTrue(probar(pagina, "red", "127.0.0.1:${red.puerto}").getBoolean("ok"))
            assertTrue(imprimir(pagina, "red", "127.0.0.1:${red.puerto}").getBoolean("success"))
            assertArrayEquals(trabajo, esperarBytes(trabajo.size, red::recibido))
        }

        assertTrue(probar(pagina, "usb", "0416:5011").getBoolean("ok"))
        assertTrue(imprimir(pagina, "usb", "0416:5011").getBoolean("success"))
        assertArrayEquals(reset + trabajo, usb.recibido())

        val spp = ImpresoraSpp("00:11:22:33:44:55")
        assertTrue(probar(pagina, "bluetooth", "00:11:22:33:44:55").getBoolean("ok"))
        imprimir(pagina, "bluetooth", "00:11:22:33:44:55").let { assertTrue(it.toString(), it.getBoolean("success")) }
        assertArrayEquals(reset + trabajo, spp.recibido())

        assertTrue(probar(pagina, "ble", "11:22:33:44:55:66").getBoolean("ok"))
        assertTrue(imprimir(pagina, "ble", "11:22:33:44:55:66").getBoolean("success"))
        assertArrayEquals(reset + trabajo, ble.recibido())

        // Si el SPP no contesta, el mismo trabajo sale por BLE a la misma dirección.
        val sinSpp = ImpresoraSpp("22:33:44:55:66:77").apply { apagar() }
        val porBle = ImpresoraBle("22:33:44:55:66:77")
        assertTrue(imprimir(pagina, "bluetooth", "22:33:44:55:66:77").getBoolean("success"))
        assertArrayEquals(trabajo, porBle.recibido())
        assertEquals(0, sinSpp.recibido().size)

        // With no bytes option the call fails as a plugin error carrying that message, not as ok
        // false inside data.
        val vacio = pagina.llamar("Impresion", "imprimir", opciones("transporte" to "red", "direccion" to "127.0.0.1"))
        assertFalse(vacio.getBoolean("success"))
        assertEquals("Sin bytes que imprimir", vacio.getJSONObject("error").getString("message"))
    }

    @Test
    fun imprimirPorUsbSinPermisoLoPideYAvisaLaRespuesta() {
        val pagina = Pagina()
        val usb = ImpresoraUsb(0x0416, 0x5011, conPermiso = false)
        // The listener is registered before printing, so the permisoUsb event sent during the
        // first call carries its callback id.
        val oyente = pagina.escuchar("Impresion", "permisoUsb")

        // The first print fails and triggers the request. The event reports the address and
        // permitido true, and only then does a second print succeed.
        val primero = imprimir(pagina, "usb", "0416:5011")
        assertEquals("Sin permiso USB: acepta el diálogo y vuelve a imprimir", primero.getJSONObject("error").getString("message"))
        val evento = pagina.esperarEvento(oyente) { true }
        assertEquals("0416:5011", evento.getString("direccion"))
        assertTrue(evento.getBoolean("permitido"))

        assertTrue(imprimir(pagina, "usb", "0416:5011").getBoolean("success"))
        assertArrayEquals(trabajo, usb.recibido())
    }

    @Test
    fun servicioArrancaConNotificacionYWakeLockYSeDetiene() {
        val pagina = Pagina()
        // The call waits on POST_NOTIFICATIONS, so it is sent with mandar and answered by
        // contestarPermisos.
        val id = pagina.mandar("Impresion", "servicio", opciones("activo" to true, "texto" to "Atendiendo pedidos"))
        assertEquals(setOf(Manifest.permission.POST_NOTIFICATIONS), pagina.contestarPermisos(aceptar = true))
        assertTrue(pagina.esperar(10) { it.optString("callbackId") == id }!!.getBoolean("success"))

        val servicio = ServiciosAndroid.activo(ImpresionService::class.java)!!
        val notificacion = shadowOf(servicio).lastForegroundNotification
        assertEquals("Atendiendo pedidos", shadowOf(notificacion).contentText)
        assertEquals(ImpresionService.ID, shadowOf(servicio).lastForegroundNotificationId)
        // Kept so the test can check that stopping the service also releases the wake lock.
        val candado = ShadowPowerManager.getLatestWakeLock()
        assertTrue(candado.isHeld)

        assertTrue(pagina.llamar("Impresion", "servicio", opciones("activo" to false)).getBoolean("success"))
        assertNull(ServiciosAndroid.activo(ImpresionService::class.java))
        assertTrue(shadowOf(servicio).isForegroundStopped)
        assertFalse(candado.isHeld)
    }

    @Test
    fun ignorarBateriaSePideUnaVezSalvoQueSeFuerce() {
        val pagina = Pagina()
        fun pedido(vararg o: Pair<String, Any>) =
            pagina.llamar("Impresion", "ignorarBateria", opciones(*o)).getJSONObject("data").getBoolean("pedido")

        // The first call opens the battery settings for this package. A second call without forzar
        // opens nothing and returns false. forzar asks again, but once optimisations are already
        // ignored even forzar returns false.
        assertTrue(pedido())
        val abierta = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, abierta.action)
        assertEquals("package:com.ixdalin.impresion", abierta.dataString)
        assertFalse(pedido())
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(pedido("forzar" to true))

        val pm = app.getSystemService(Context.POWER_SERVICE) as PowerManager
        shadowOf(pm).setIgnoringBatteryOptimizations(app.packageName, true)
        assertFalse(pedido("forzar" to true))
    }

    @Test
    fun inmersivoYMantenerDespiertoCambianLaVentana() {
        val pagina = Pagina()
        val ventana = pagina.actividad.window

        // On: draws behind system bars with short-edges cutout mode. Off: restores both defaults.
        pagina.llamar("Impresion", "inmersivo", opciones("activo" to true))
        assertFalse(ventana.decorFitsSystemWindows())
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, ventana.attributes.layoutInDisplayCutoutMode)
        pagina.llamar("Impresion", "inmersivo", opciones("activo" to false))
        assertTrue(ventana.decorFitsSystemWindows())
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT, ventana.attributes.layoutInDisplayCutoutMode)

        // Only the KEEP_SCREEN_ON bit is compared, so other window flags do not matter.
        val encendida = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        pagina.llamar("Impresion", "mantenerDespierto", opciones("activo" to true))
        assertEquals(encendida, ventana.attributes.flags and encendida)
        pagina.llamar("Impresion", "mantenerDespierto", opciones("activo" to false))
        assertEquals(0, ventana.attributes.flags and encendida)
    }

    @Test
    fun laNavegacionDelWebViewSeRegistraYCargaComoSiempre() {
        val pagina = Pagina()
        val vista = pagina.actividad.bridge.webView
        val pedido = object : WebResourceRequest {
            override fun getUrl() = android.net.Uri.parse("https://localhost/caja")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // false means the WebView loads the URL itself. The only side effect checked is the log
        // line under tag Impresion.
        assertFalse(pagina.actividad.bridge.webViewClient.shouldOverrideUrlLoading(vista as WebView, pedido))
        assertTrue(ShadowLog.getLogsForTag("Impresion").any { it.msg == "navegación del WebView: https://localhost/caja" })
    }

    @Test
    fun lasDireccionesUsbSonVidPidEnHex() {
        // Starts the app before the USB device is registered; the Pagina object is not used.
        Pagina()
        val usb = ImpresoraUsb(0x0a5f, 0x00d3, conPermiso = true)
        // Lowercase hex, zero-padded to four digits, so 0x0a5f and 0x00d3 become 0a5f:00d3.
        assertEquals("0a5f:00d3", Usb.direccionDe(usb.dispositivo))
        // Lookup trims spaces and ignores case.
        assertEquals(usb.dispositivo, Usb.dispositivo(app, " 0A5F:00D3 "))
        // null, empty, one part or three parts each throw ErrorTransporte with the raw input in
        // the message. A well-formed address with no device throws a different message.
        for (mala in listOf(null, "", "0a5f", "0a5f:00d3:1")) {
            try { Usb.dispositivo(app, mala); fail(mala) } catch (e: ErrorTransporte) { assertEquals("Dirección inválida: $mala", e.message) }
        }
        try { Usb.dispositivo(app, "0a5f:0001"); fail() } catch (e: ErrorTransporte) {
            assertEquals("No se encontró la impresora USB 0a5f:0001", e.message)
        }
    }
}
