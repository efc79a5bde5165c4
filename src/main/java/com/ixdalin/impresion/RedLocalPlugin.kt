/*
 * Bridges the web layer to a local-network transport and to mDNS. Server, connection, send, close
 * and address-listing commands go to `RedTransporte`; most run on a thread pool and resolve or
 * reject their `PluginCall` from that thread. Transport and discovery events are flattened by
 * `emitir` and sent to the web as the "red" event. Advertising and discovery use `NsdManager` with
 * the type "_ixdalin._tcp", and found services are queued and resolved one at a time. `load` must
 * run before any command, since it creates the transport.
 */
package com.ixdalin.impresion

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.ArrayDeque
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Puente de Capacitor entre la web y `RedTransporte`: servidor, conexiones de
 * salida, envío de texto y anuncio/búsqueda de servicios por mDNS.
 *
 * Los eventos de `RedTransporte` y del descubrimiento llegan a la web como el
 * evento "red".
 */
@CapacitorPlugin(name = "RedLocal")
class RedLocalPlugin : Plugin() {

    /**
     * Assigned only in `load`, so any command that runs before it throws
     * `UninitializedPropertyAccessException`.
     */
    private lateinit var transporte: RedTransporte
    /**
     * A cached pool gives every command its own thread when none is idle, so several slow
     * `conectar` calls can wait in parallel.
     */
    private val hilos: ExecutorService = Executors.newCachedThreadPool()

    // NSD (mDNS) para anunciarse y descubrir servicios.
    private var nsd: NsdManager? = null
    /**
     * Non-null while an advertisement is active; `quitarRegistro` clears it before unregistering,
     * so repeated calls do nothing.
     */
    private var registro: NsdManager.RegistrationListener? = null
    private var descubrimiento: NsdManager.DiscoveryListener? = null
    /**
     * Held only while discovery is active and released through `soltarCandado`.
     */
    private var candado: WifiManager.MulticastLock? = null
    private val porResolver = ArrayDeque<NsdServiceInfo>()
    private var resolviendo = false

    override fun load() {
        // The transport gets the app's private files directory and reports every event back
        // through `emitir`.
        transporte = RedTransporte(context.filesDir, ::emitir)
        nsd = context.getSystemService(Context.NSD_SERVICE) as NsdManager?
    }

    // --- Eventos -> evento "red" de Capacitor a la web --------------------------

    private fun emitir(e: Map<String, Any?>) {
        val data = JSObject()
        for ((k, v) in e) {
            // A nested map becomes a JSObject of strings and null values are dropped, so
            // {"tipo":"servicio","txt":{"v":1},"x":null} reaches the web as
            // {"tipo":"servicio","txt":{"v":"1"}}.
            when (v) {
                is Map<*, *> -> {
                    val o = JSObject()
                    for ((mk, mv) in v) o.put(mk.toString(), mv?.toString() ?: "")
                    data.put(k, o)
                }
                null -> Unit
                else -> data.put(k, v)
            }
        }
        notifyListeners("red", data)
    }

    // --- Comandos ---------------------------------------------------------------

    private fun enHilo(call: PluginCall, f: () -> Unit) {
        // Anything thrown inside `f` becomes a rejection carrying the message, or the class name
        // when there is none; on success `f` must resolve the call itself.
        hilos.execute {
            try {
                f()
            } catch (e: Exception) {
                call.reject(e.message ?: e.javaClass.simpleName)
            }
        }
    }

    @PluginMethod
    fun iniciarServidor(call: PluginCall) {
        enHilo(call) {
            val pedido = call.getInt("puerto") ?: 47800
            val huella = transporte.iniciarServidor(pedido)
            // Reports the port the transport says it bound, falling back to the requested one
            // (default 47800) when it reports none.
            call.resolve(JSObject().put("puerto", transporte.puertoServidor() ?: pedido).put("huella", huella))
        }
    }

    @PluginMethod
    fun detenerServidor(call: PluginCall) {
        enHilo(call) {
            transporte.detenerServidor()
            call.resolve()
        }
    }

    @PluginMethod
    fun huellaPropia(call: PluginCall) {
        enHilo(call) {
            call.resolve(JSObject().put("huella", transporte.huellaPropia()))
        }
    }

    @PluginMethod
    fun conectar(call: PluginCall) {
        enHilo(call) {
            val host = call.getString("host") ?: throw IllegalArgumentException("Falta el host")
            val puerto = call.getInt("puerto") ?: 47800
            val arr = call.getArray("huellas") ?: JSArray()
            // Copies the pinned fingerprints out of the JS array; a missing array gives an empty
            // list.
            val fijadas = (0 until arr.length()).map { arr.getString(it) }
            val timeout = (call.getInt("timeoutMs") ?: 8000).toLong()
            // The transport returns a pair: the new connection id and the peer's fingerprint.
            val (idPar, huella) = transporte.conectar(host, puerto, fijadas, timeout)
            call.resolve(JSObject().put("conexion", idPar).put("huella", huella))
        }
    }

    @PluginMethod
    fun enviar(call: PluginCall) {
        // Síncrono en el hilo del puente.
        try {
            // Running on the bridge thread, successive sends reach the transport in the order the
            // web issued them; the pool could reorder them.
            val idPar = call.getString("conexion") ?: ""
            transporte.enviar(idPar, call.getString("datos") ?: "")
            call.resolve()
        } catch (e: Exception) {
            call.reject(e.message ?: e.javaClass.simpleName)
        }
    }

    @PluginMethod
    fun cerrar(call: PluginCall) {
        enHilo(call) {
            transporte.cerrar(call.getString("conexion") ?: "", call.getString("motivo"))
            call.resolve()
        }
    }

    /** Las IPv4 locales del equipo, sin las de loopback. */
    @PluginMethod
    fun ips(call: PluginCall) {
        enHilo(call) {
            val lista = JSArray()
            // `getNetworkInterfaces` can return null, which is treated as no interfaces.
            val interfaces = NetworkInterface.getNetworkInterfaces()?.toList() ?: emptyList()
            for (iface in interfaces) {
                if (!iface.isUp || iface.isLoopback) continue
                for (dir in iface.inetAddresses.toList()) {
                    if (dir is Inet4Address && !dir.isLoopbackAddress) lista.put(dir.hostAddress)
                }
            }
            call.resolve(JSObject().put("ips", lista))
        }
    }

    // --- mDNS (NsdManager) -----------------------------------------------------

    @PluginMethod
    fun anunciar(call: PluginCall) {
        // Runs on the bridge thread, not the pool, and rejects at once when the system gave no NSD
        // service.
        val gestor = nsd ?: return call.reject("Este equipo no tiene mDNS (NsdManager)")
        // Drops any earlier advertisement first, so at most one registration is active.
        quitarRegistro()

        val info = NsdServiceInfo().apply {
            serviceName = call.getString("nombre") ?: "ixdalin"
            serviceType = "_ixdalin._tcp"
            port = call.getInt("puerto") ?: 47800
        }
        val txt = call.getObject("txt") ?: JSObject()
        // Each TXT entry is stored as a string, and a value that cannot be read as one becomes "".
        for (clave in txt.keys()) info.setAttribute(clave, txt.getString(clave) ?: "")

        // The callbacks ignore their results, so a registration that fails asynchronously is not
        // reported to the web.
        val escucha = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(s: NsdServiceInfo) {}
            override fun onRegistrationFailed(s: NsdServiceInfo, codigo: Int) {}
            override fun onServiceUnregistered(s: NsdServiceInfo) {}
            override fun onUnregistrationFailed(s: NsdServiceInfo, codigo: Int) {}
        }
        registro = escucha
        try {
            gestor.registerService(info, NsdManager.PROTOCOL_DNS_SD, escucha)
            call.resolve()
        } catch (e: Exception) {
            // Cleared on a synchronous failure so a later `quitarRegistro` does not unregister a
            // listener that was never registered.
            registro = null
            call.reject("No se pudo anunciar en la red: ${e.message}")
        }
    }

    private fun quitarRegistro() {
        val reg = registro ?: return
        registro = null
        try {
            nsd?.unregisterService(reg)
        } catch (_: Exception) {
        }
    }

    @PluginMethod
    fun dejarDeAnunciar(call: PluginCall) {
        quitarRegistro()
        call.resolve()
    }

    @PluginMethod
    fun buscar(call: PluginCall) {
        val gestor = nsd ?: return call.reject("Este equipo no tiene mDNS (NsdManager)")
        // A second `buscar` while discovery is running resolves without starting another.
        if (descubrimiento != null) return call.resolve()

        // MulticastLock para recibir los anuncios UDP por Wi-Fi.
        try {
            val wifi = context.applicationContext
                .getSystemService(Context.WIFI_SERVICE) as WifiManager?
            candado = wifi?.createMulticastLock("ixdalin-mdns")?.apply {
                // Not reference-counted, so the single `release` in `soltarCandado` frees the lock
                // however it was acquired.
                setReferenceCounted(false)
                acquire()
            }
        } catch (_: Exception) {
        }

        val escucha = object : NsdManager.DiscoveryListener {
            override fun onServiceFound(s: NsdServiceInfo) {
                encolar(s) // resolver de uno en uno
            }
            override fun onServiceLost(s: NsdServiceInfo) {
                // Lost services are reported by name only, without resolving.
                emitir(mapOf("tipo" to "servicio_perdido", "nombre" to s.serviceName))
            }
            override fun onStartDiscoveryFailed(tipo: String, codigo: Int) {
                // Clearing the listener lets a later buscar call try again; the lock is freed too.
                descubrimiento = null
                soltarCandado()
            }
            override fun onStopDiscoveryFailed(tipo: String, codigo: Int) {}
            override fun onDiscoveryStarted(tipo: String) {}
            override fun onDiscoveryStopped(tipo: String) {}
        }
        descubrimiento = escucha
        try {
            gestor.discoverServices("_ixdalin._tcp", NsdManager.PROTOCOL_DNS_SD, escucha)
            call.resolve()
        } catch (e: Exception) {
            descubrimiento = null
            soltarCandado()
            call.reject("No se pudo buscar en la red: ${e.message}")
        }
    }

    // Resolución en serie: un servicio por vez.
    @Synchronized private fun encolar(s: NsdServiceInfo) { porResolver.add(s); siguiente() }

    @Synchronized private fun siguiente() {
        if (resolviendo) return
        // While a resolution is in flight, new services wait in the queue. If three are found
        // together, the first resolves and each `listo` dequeues the next.
        val s = porResolver.poll() ?: return
        resolviendo = true
        // If `nsd` is null the call is skipped and the flag is reset, leaving the queued item
        // already removed.
        nsd?.resolveService(s, object : NsdManager.ResolveListener {
            override fun onServiceResolved(info: NsdServiceInfo) {
                try {
                    val direcciones = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                        info.hostAddresses else listOfNotNull(info.host)
                    // Prefers an IPv4 address, otherwise takes the first one. API 34 and later
                    // offer a list; earlier versions offer only the single `host`.
                    val v4 = direcciones.firstOrNull { it is Inet4Address } ?: direcciones.firstOrNull()
                    // With no address, no event is sent, but the `finally` still calls `listo`, so
                    // the queue keeps moving.
                    val host = v4?.hostAddress ?: return
                    // Byte values are decoded with the platform default charset, and null values
                    // become "".
                    val txt = info.attributes.mapValues { (_, v) -> v?.let { String(it) } ?: "" }
                    emitir(mapOf("tipo" to "servicio", "nombre" to info.serviceName,
                        "host" to host, "puerto" to info.port, "txt" to txt))
                } finally { listo() }
            }
            override fun onResolveFailed(info: NsdServiceInfo, codigo: Int) { listo() }
        }) ?: run { resolviendo = false }
    }

    /**
     * Clears the flag, then immediately starts the next queued resolution, if any.
     */
    @Synchronized private fun listo() { resolviendo = false; siguiente() }

    private fun detenerBusqueda() {
        // Idempotent: the listener is cleared before stopping, so a second call returns here.
        val oyente = descubrimiento ?: return
        descubrimiento = null
        try { nsd?.stopServiceDiscovery(oyente) } catch (_: Exception) {}
        soltarCandado()
    }

    // Suelta el MulticastLock que tomó buscar, si lo hay.
    private fun soltarCandado() {
        try { candado?.release() } catch (_: Exception) {}
        candado = null
    }

    @PluginMethod
    fun dejarDeBuscar(call: PluginCall) {
        detenerBusqueda()
        call.resolve()
    }

    /**
     * Stops discovery and advertising before closing every transport connection, then lets the
     * base class finish.
     */
    override fun handleOnDestroy() {
        detenerBusqueda()
        quitarRegistro()
        transporte.cerrarTodo()
        super.handleOnDestroy()
    }
}
