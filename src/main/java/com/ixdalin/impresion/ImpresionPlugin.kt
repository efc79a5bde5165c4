package com.ixdalin.impresion

import android.Manifest
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import androidx.core.view.WindowCompat
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import java.io.IOException
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections
import java.util.concurrent.Executors

// Puente al transporte nativo de impresoras: Bluetooth clásico, BLE, USB y red.
//
// Se lee el permiso de runtime ANTES de invocar a las APIs de Bluetooth y, sin
// permiso, se pide y el trabajo sigue dentro del callback.
@CapacitorPlugin(
    name = "Impresion",
    permissions = [
        Permission(
            alias = "bluetooth",
            strings = [Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN]
        ),
        Permission(
            alias = "notificaciones",
            strings = [Manifest.permission.POST_NOTIFICATIONS]
        )
    ]
)
class ImpresionPlugin : Plugin() {

    // Las llamadas de red bloquean: nunca en el hilo principal.
    private val hilos = Executors.newSingleThreadExecutor()

    // El receptor del permiso USB que registra load(); se quita en handleOnDestroy().
    private var receptorUsb: BroadcastReceiver? = null

    // BLUETOOTH_CONNECT es peligroso desde Android 12 (API 31); antes, bastaba el
    // permiso normal. Sin él las APIs de Bluetooth revientan con SecurityException.
    private fun necesitaPermisoBluetooth(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            getPermissionState("bluetooth") != PermissionState.GRANTED

    // --- descubrimiento unificado ---
    //
    // Devuelve emparejadas + OTG + red de un mismo escaneo. Sin permiso de
    // Bluetooth se pide primero y el escaneo sigue en el callback.
    @PluginMethod
    fun detectar(call: PluginCall) {
        if (necesitaPermisoBluetooth()) {
            requestPermissionForAlias("bluetooth", call, "detectarTrasPermiso")
            return
        }
        detectarAhora(call)
    }

    @PermissionCallback
    private fun detectarTrasPermiso(call: PluginCall) = detectarAhora(call)

    private fun detectarAhora(call: PluginCall) {
        hilos.execute {
            val impresoras = JSArray()

            // Emparejadas: las conoce el sistema.
            try {
                for (dispositivo in Bluetooth.emparejados(context)) {
                    agregar(impresoras, "bluetooth", dispositivo.address, dispositivo.name ?: "Impresora Bluetooth", "emparejada")
                }
            } catch (e: Exception) {
                // No bloquear: OTG y la red pueden funcionar igualmente.
                agregar(impresoras, "bluetooth", "", "Bluetooth: ${Errores.legible(e, "bluetooth", null)}", null)
            }

            // USB: solo los dispositivos que se reconocen como impresora.
            try {
                for (d in Usb.manager(context).deviceList.values) {
                    if (Usb.esImpresora(d)) {
                        agregar(impresoras, "usb", Usb.direccionDe(d),
                            d.productName ?: "Impresora USB", "OTG")
                    }
                }
            } catch (_: Exception) { }

            // Red: barrido de los /24 locales del dispositivo.
            try {
                val prefijos = Collections.list(NetworkInterface.getNetworkInterfaces())
                    .flatMap { red -> Collections.list(red.inetAddresses) }
                    .filterIsInstance<Inet4Address>()
                    .filter { it.isSiteLocalAddress && !it.isLoopbackAddress }
                    .map { it.hostAddress!!.substringBeforeLast(".") }
                    .distinct()
                for (ip in Red.escanear(prefijos)) {
                    agregar(impresoras, "red", ip, "Impresora de red $ip", null)
                }
            } catch (_: Exception) { }

            // This always resolves, even if all three sources failed. In that case the list may be
            // empty or hold only the Bluetooth error entry.
            call.resolve(JSObject().put("impresoras", impresoras))
        }
    }

    private fun agregar(
        lista: JSArray,
        transporte: String,
        direccion: String,
        nombre: String,
        nota: String? = null
    ) {
        lista.put(JSObject().apply {
            put("transporte", transporte)
            put("direccion", direccion)
            put("nombre", nombre)
            // When there is no note, the key is left out rather than set to null.
            if (nota != null) put("nota", nota)
        })
    }

    // Lanza el emparejamiento del sistema. La impresora tiene que estar encendida.
    @PluginMethod
    fun emparejar(call: PluginCall) {
        if (necesitaPermisoBluetooth()) {
            requestPermissionForAlias("bluetooth", call, "emparejarTrasPermiso")
            return
        }
        emparejarAhora(call)
    }

    @PermissionCallback
    private fun emparejarTrasPermiso(call: PluginCall) = emparejarAhora(call)

    private fun emparejarAhora(call: PluginCall) {
        val direccion = call.getString("direccion")
        val respuesta = JSObject()
        try {
            val iniciado = Bluetooth.emparejar(context, direccion)
            respuesta.put("ok", iniciado)
            respuesta.put("mensaje", "Acepta el emparejamiento en el sistema")
        } catch (e: Exception) {
            respuesta.put("ok", false)
            respuesta.put("mensaje", Errores.legible(e, "bluetooth", direccion))
        }
        call.resolve(respuesta)
    }

    // --- prueba de conexión sin datos ---
    //
    // Manda el reset ESC/POS (1B 40): comprueba que el transporte abre sin
    // imprimir nada. En red solo se prueba la conexión.
    @PluginMethod
    fun probar(call: PluginCall) {
        // With no transport given, the network is assumed.
        val transporte = call.getString("transporte") ?: "red"

        // Only Bluetooth transports need the runtime permission. USB and network never touch the
        // Bluetooth APIs.
        if ((transporte == "bluetooth" || transporte == "ble") && necesitaPermisoBluetooth()) {
            requestPermissionForAlias("bluetooth", call, "probarTrasPermiso")
            return
        }
        probarAhora(call)
    }

    // Tras el diálogo se sigue con la prueba: sin permiso, el transporte da su error.
    @PermissionCallback
    private fun probarTrasPermiso(call: PluginCall) = probarAhora(call)

    private fun probarAhora(call: PluginCall) {
        val transporte = call.getString("transporte") ?: "red"
        val direccion = call.getString("direccion")
        hilos.execute {
            val respuesta = JSObject()
            try {
                val reset = byteArrayOf(0x1B, 0x40)
                // ESC @ (0x1B 0x40) resets the printer without printing. The network branch only
                // opens the connection and sends nothing.
                if (transporte == "red") Red.probar(direccion) else enviar(transporte, direccion, reset)
                respuesta.put("ok", true)
                respuesta.put("mensaje", "Responde" + if (!direccion.isNullOrBlank()) " en $direccion" else "")
            } catch (e: Exception) {
                respuesta.put("ok", false)
                respuesta.put("mensaje", Errores.legible(e, transporte, direccion))
            }
            call.resolve(respuesta)
        }
    }

    // --- envío ---
    //
    // `bytes` es ESC/POS ya armado, en Base64.
    @PluginMethod
    fun imprimir(call: PluginCall) {
        val transporte = call.getString("transporte") ?: "red"
        val datos = call.getString("bytes")

        // Empty input is rejected before any permission request, so a missing payload never opens
        // a dialog.
        if (datos.isNullOrEmpty()) {
            call.reject("Sin bytes que imprimir")
            return
        }

        if ((transporte == "bluetooth" || transporte == "ble") && necesitaPermisoBluetooth()) {
            requestPermissionForAlias("bluetooth", call, "imprimirTrasPermiso")
            return
        }
        imprimirAhora(call)
    }

    // Como en probar: tras el diálogo se imprime, y sin permiso la página recibe el error.
    @PermissionCallback
    private fun imprimirTrasPermiso(call: PluginCall) = imprimirAhora(call)

    private fun imprimirAhora(call: PluginCall) {
        val transporte = call.getString("transporte") ?: "red"
        val direccion = call.getString("direccion")
        val datos = call.getString("bytes")
        hilos.execute {
            try {
                // Invalid Base64 throws inside the try and turns into a rejection, not a crash.
                val bytes = Base64.decode(datos, Base64.DEFAULT)
                enviar(transporte, direccion, bytes)
                call.resolve()
            } catch (e: Exception) {
                call.reject(Errores.legible(e, transporte, direccion))
            }
        }
    }

    // Si falla SPP, se reintenta por BLE contra la misma dirección.
    @Throws(IOException::class, InterruptedException::class)
    private fun enviar(transporte: String, direccion: String?, bytes: ByteArray) {
        when (transporte) {
            "red" -> Red.enviar(direccion, bytes)
            "usb" -> {
                val dev = Usb.dispositivo(context, direccion)
                val gestor = Usb.manager(context)
                // The USB permission reply arrives later as a broadcast, so this print fails right
                // away. The "permisoUsb" event tells the WebView when it can retry.
                if (!gestor.hasPermission(dev)) {
                    // Se pide el permiso y se avisa: el usuario reintenta tras aceptarlo.
                    pedirPermisoUsb(dev)
                    throw ErrorTransporte("Sin permiso USB: acepta el diálogo y vuelve a imprimir")
                }
                Usb.enviar(context, dev, bytes)
            }
            "bluetooth" -> try {
                Bluetooth.enviarSpp(context, direccion, bytes)
            } catch (spp: Exception) {
                // A SecurityException is not retried over BLE, because BLE uses the same Bluetooth
                // permission and would fail the same way. It becomes a message asking the user to
                // grant the permission.
                if (spp is SecurityException) {
                    throw ErrorTransporte("Sin permiso de Bluetooth: acéptalo en la app")
                }
                // Any other SPP failure gets a second attempt over BLE at the same address. If
                // both fail, the caller sees the SPP error.
                try {
                    Bluetooth.enviarBle(context, direccion, bytes)
                } catch (_: Exception) {
                    // El mensaje útil es el del primer intento (el SPP), no el del fallback.
                    throw spp
                }
            }
            "ble" -> Bluetooth.enviarBle(context, direccion, bytes)
            else -> throw ErrorTransporte("Transporte no soportado en Android: $transporte")
        }
    }

    // La respuesta del diálogo llega al receptor registrado en load().
    private fun pedirPermisoUsb(d: UsbDevice) {
        // Request code 0 and a fixed action make every request share one PendingIntent.
        // FLAG_UPDATE_CURRENT replaces it instead of creating another. It is mutable so that
        // Android can add EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED, and names the app's package
        // because Android 14 refuses a mutable implicit one.
        val pi = PendingIntent.getBroadcast(
            context, 0, Intent(Usb.ACCION_PERMISO).setPackage(context.packageName),
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        Usb.manager(context).requestPermission(d, pi)
    }

    // --- servicio en primer plano ---
    @PluginMethod
    fun servicio(call: PluginCall) {
        // The "?: false" keeps a null from the call from being read as true.
        val activo = call.getBoolean("activo", false) ?: false
        val texto = call.getString("texto") ?: "IXDALIN · servidor de impresión"

        // The notification permission is only requested when starting the service. Stopping never
        // needs it.
        if (activo && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            getPermissionState("notificaciones") != PermissionState.GRANTED
        ) {
            // Android 13+: se pide el permiso de notificaciones y el callback
            // retoma el arranque.
            requestPermissionForAlias("notificaciones", call, "servicioTrasPermiso")
            return
        }

        servicioAhora(activo, texto)
        call.resolve()
    }

    @PermissionCallback
    private fun servicioTrasPermiso(call: PluginCall) {
        // This callback starts or stops the service whatever the result of the permission request.
        val activo = call.getBoolean("activo", false) ?: false
        servicioAhora(activo, call.getString("texto") ?: "IXDALIN · servidor de impresión")
        call.resolve()
    }

    private fun servicioAhora(activo: Boolean, texto: String) {
        val intent = Intent(context, ImpresionService::class.java)
        if (activo) {
            intent.putExtra(ImpresionService.EXTRA_TEXTO, texto)
            // From API 26, startForegroundService is used for the start request.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        } else {
            // Stopping is sent to the same service as the DETENER action rather than through
            // stopService.
            intent.action = ImpresionService.ACCION_DETENER
            context.startService(intent)
        }
    }

    // --- exención de optimización de batería ---
    //
    // Se pide UNA vez por instalación; "forzar": true vuelve a pedirla.
    @PluginMethod
    fun ignorarBateria(call: PluginCall) {
        val resultado = JSObject()
        try {
            val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            val prefs = context.getSharedPreferences("impresion", Context.MODE_PRIVATE)
            // With "forzar": true this is false, so the request is made again even if it was made
            // before.
            val yaPedida = prefs.getBoolean("bateria_pedida", false) &&
                call.getBoolean("forzar", false) != true

            // If the app is already exempt, the dialog is never opened.
            if (pm.isIgnoringBatteryOptimizations(context.packageName) || yaPedida) {
                resultado.put("pedido", false)
            } else {
                // The flag is saved before opening the settings screen. If startActivity then
                // throws, the request still counts as made.
                prefs.edit().putBoolean("bateria_pedida", true).apply()
                context.startActivity(
                    Intent(
                        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:${context.packageName}")
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
                resultado.put("pedido", true)
            }
        } catch (e: Exception) {
            // Any failure reports that no request was made.
            resultado.put("pedido", false)
        }
        call.resolve(resultado)
    }

    // --- modo inmersivo ---
    //
    // Oculta las barras del sistema y deja que el contenido ocupe toda la pantalla.
    @PluginMethod
    fun inmersivo(call: PluginCall) {
        val activo = call.getBoolean("activo", false) ?: false
        // Window changes must run on the UI thread. The call resolves only after they are applied.
        activity.runOnUiThread {
            val ventana = activity.window

            // En inmersivo el contenido se dibuja también bajo las barras.
            WindowCompat.setDecorFitsSystemWindows(ventana, !activo)

            // En inmersivo el contenido también ocupa el área del recorte de pantalla.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ventana.attributes = ventana.attributes.apply {
                    layoutInDisplayCutoutMode = if (activo) {
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                    } else {
                        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT
                    }
                }
            }

            // API 30+ uses WindowInsetsController; older versions fall back to the
            // systemUiVisibility flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Las barras vuelven temporalmente al deslizar desde el borde.
                val control = ventana.insetsController
                if (activo) {
                    control?.hide(WindowInsets.Type.systemBars())
                    control?.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                } else {
                    control?.show(WindowInsets.Type.systemBars())
                }
            } else {
                @Suppress("DEPRECATION")
                ventana.decorView.systemUiVisibility = if (activo) {
                    (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
                } else {
                    // VISIBLE clears all three immersive flags at once.
                    View.SYSTEM_UI_FLAG_VISIBLE
                }
            }
            call.resolve()
        }
    }

    // --- mantener despierto mientras atiende ---
    //
    // FLAG_KEEP_SCREEN_ON mantiene la pantalla encendida mientras la ventana está visible.
    @PluginMethod
    fun mantenerDespierto(call: PluginCall) {
        val activo = call.getBoolean("activo", false) ?: false
        // The flag is set on the window, so it only applies while this activity is showing.
        activity.runOnUiThread {
            if (activo) {
                activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            } else {
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
            call.resolve()
        }
    }

    // Solo registra la navegación del WebView; null deja que cargue como siempre.
    override fun shouldOverrideLoad(url: Uri): Boolean? {
        Log.i("Impresion", "navegación del WebView: $url")
        return null
    }

    override fun load() {
        // Respuesta del diálogo de permiso USB: se reenvía al WebView como
        // evento "permisoUsb".
        val receptor = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent?) {
                // If the intent has no device, the event carries an empty address and "permitido"
                // defaults to false.
                val d = i?.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                val ok = i?.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) ?: false
                notifyListeners("permisoUsb", JSObject().apply {
                    put("direccion", d?.let { Usb.direccionDe(it) } ?: "")
                    put("permitido", ok)
                })
            }
        }
        receptorUsb = receptor
        // Android 13+ exige declarar si el receptor se exporta: este no.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receptor,
                IntentFilter(Usb.ACCION_PERMISO),
                Context.RECEIVER_NOT_EXPORTED)
        } else {
            // Before Android 13 there is no export flag to pass.
            @Suppress("UnspecifiedRegisterReceiverFlag")
            context.registerReceiver(receptor,
                IntentFilter(Usb.ACCION_PERMISO))
        }
    }

    // Sin esto cada carga nueva del plugin sumaría otro receptor vivo y eventos repetidos.
    override fun handleOnDestroy() {
        receptorUsb?.let { context.unregisterReceiver(it) }
        receptorUsb = null
        super.handleOnDestroy()
    }
}
