package com.ixdalin.impresion

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import com.getcapacitor.MessageHandler
import com.ixdalin.impresion.sustitutos.ServiciosAndroid
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.util.concurrent.atomic.AtomicInteger

/** ShadowWebView guarda solo el último script: este los guarda todos, en orden. */
@Implements(WebView::class)
class WebViewQueGuarda : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        synchronized(scripts) { scripts += script }
        super.evaluateJavascript(script, callback)
    }

    companion object {
        val scripts = mutableListOf<String>()
    }
}

/**
 * Hace de página web: arranca la app (MainActivity) y llama a los plugins por el
 * "androidBridge" de Capacitor; lee respuestas y eventos tal como los recibe la página.
 */
class Pagina(private val atender: () -> Unit = ServiciosAndroid::atender) {
    val control: ActivityController<MainActivity>
    val actividad: MainActivity
    private val puente: MessageHandler
    private val ids = AtomicInteger()
    private var leidos = 0
    /** Todo lo que Capacitor mandó a la página, en orden. */
    val recibido = mutableListOf<JSONObject>()

    init {
        synchronized(WebViewQueGuarda.scripts) { WebViewQueGuarda.scripts.clear() }
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"
            versionName = "120.0.0.0"
        })
        control = Robolectric.buildActivity(MainActivity::class.java).setup()
        actividad = control.get()
        val vista = shadowOf(actividad.bridge.webView) as ShadowWebView
        puente = vista.getJavascriptInterface("androidBridge") as MessageHandler
    }

    /** Manda una llamada y devuelve su callbackId sin esperar la respuesta. */
    fun mandar(plugin: String, metodo: String, opciones: JSONObject = JSONObject()): String {
        val id = "llamada-${ids.incrementAndGet()}"
        puente.postMessage(JSONObject().put("type", "message").put("callbackId", id)
            .put("pluginId", plugin).put("methodName", metodo).put("options", opciones).toString())
        return id
    }

    /** Llama y espera la respuesta: {success, data} o {success:false, error}. */
    fun llamar(plugin: String, metodo: String, opciones: JSONObject = JSONObject(), segundos: Int = 15): JSONObject {
        val id = mandar(plugin, metodo, opciones)
        return esperar(segundos) { it.optString("callbackId") == id }
            ?: throw AssertionError("$plugin.$metodo no respondió en $segundos s")
    }

    /** La página escucha un evento: Capacitor guarda la llamada y manda cada evento con ese id. */
    fun escuchar(plugin: String, evento: String): String =
        mandar(plugin, "addListener", JSONObject().put("eventName", evento))

    /** Los datos de los eventos llegados con ese callbackId. */
    fun eventos(id: String): List<JSONObject> {
        leer()
        return recibido.filter { it.optString("callbackId") == id }.mapNotNull { it.optJSONObject("data") }
    }

    /** Espera un evento de ese id que cumpla la condición. */
    fun esperarEvento(id: String, segundos: Int = 15, condicion: (JSONObject) -> Boolean): JSONObject =
        esperar(segundos) { it.optString("callbackId") == id && condicion(it.optJSONObject("data") ?: JSONObject()) }
            ?.getJSONObject("data") ?: throw AssertionError("no llegó el evento esperado")

    /** Deja correr el hilo principal hasta que llega un mensaje que cumple la condición. */
    fun esperar(segundos: Int, condicion: (JSONObject) -> Boolean): JSONObject? {
        val fin = System.currentTimeMillis() + segundos * 1000L
        var desde = 0
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            atender()
            leer()
            recibido.drop(desde).firstOrNull(condicion)?.let { return it }
            desde = recibido.size
            if (System.currentTimeMillis() > fin) return null
            Thread.sleep(10)
        }
    }

    /** Lo que quedó por leer de los scripts que Capacitor evaluó en la página. */
    private fun leer() {
        val nuevos = synchronized(WebViewQueGuarda.scripts) { WebViewQueGuarda.scripts.drop(leidos) }
        leidos += nuevos.size
        for (s in nuevos) {
            val cuerpo = s.substringAfter("window.Capacitor.fromNative(", "").removeSuffix(")")
            if (cuerpo.isNotEmpty()) recibido += JSONObject(cuerpo)
        }
    }

    /** Cierra la app como Android: pausa, detiene y destruye la actividad. */
    fun cerrar() {
        control.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Acepta de antemano los permisos de runtime que pide la app. */
    fun concederPermisos() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        android.Manifest.permission.BLUETOOTH_CONNECT, android.Manifest.permission.BLUETOOTH_SCAN,
        android.Manifest.permission.POST_NOTIFICATIONS)

    private var contestado: Any? = null

    /** Espera el pedido de permisos siguiente y lo contesta como lo hace Android; devuelve lo pedido. */
    fun contestarPermisos(aceptar: Boolean): Set<String> {
        val fin = System.currentTimeMillis() + 10_000
        fun nuevo() = shadowOf(actividad).lastRequestedPermission?.takeIf { it !== contestado }
        while (nuevo() == null && System.currentTimeMillis() < fin) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        val pedido = nuevo() ?: throw AssertionError("no se pidió permiso")
        contestado = pedido
        val app = shadowOf(RuntimeEnvironment.getApplication())
        if (aceptar) app.grantPermissions(*pedido.requestedPermissions) else app.denyPermissions(*pedido.requestedPermissions)
        val estado = if (aceptar) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        val datos = Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, pedido.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(pedido.requestedPermissions.size) { estado })
        ReflectionHelpers.callInstanceMethod<Any>(Activity::class.java, actividad, "dispatchRequestPermissionsResult",
            ClassParameter.from(Int::class.javaPrimitiveType, pedido.requestCode), ClassParameter.from(Intent::class.java, datos))
        shadowOf(Looper.getMainLooper()).idle()
        return pedido.requestedPermissions.toSet()
    }
}

/**
 * detectar e ips miran las redes del equipo: se corren solo en el espacio de red que arma
 * el README, cuyas únicas IPv4 son 127.0.0.1 y 10.77.0.1. Fuera de él, la prueba falla antes
 * de conectar a nada.
 */
fun exigirEspacioDeRedPrivado() {
    val propias = java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces())
        .flatMap { java.util.Collections.list(it.inetAddresses) }
        .filterIsInstance<java.net.Inet4Address>().map { it.hostAddress }.toSet()
    if (propias != setOf("127.0.0.1", "10.77.0.1")) {
        throw AssertionError("corre solo en el espacio de red privado del README (este tiene $propias)")
    }
}
