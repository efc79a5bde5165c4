// Sustituto de la red mDNS: ShadowNsdManager registra y empieza búsquedas pero no
// encuentra ni resuelve nada. Aquí cada servicio registrado llega a las búsquedas
// de su tipo (onServiceFound; onServiceLost al quitarlo) y se resuelve a la
// dirección de loopback de este equipo con su puerto y su TXT.
package com.ixdalin.impresion.sustitutos

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNsdManager
import java.net.InetAddress

@Implements(NsdManager::class)
class RedMdns : ShadowNsdManager() {

    @Implementation
    override fun registerService(info: NsdServiceInfo, protocolo: Int, oyente: NsdManager.RegistrationListener) {
        super.registerService(info, protocolo, oyente)
        val copia = copiar(info)
        val busquedas = conRed {
            registrados[oyente] = copia
            buscando.filter { tipo(it.value) == tipo(copia.serviceType) }.keys.toList()
        }
        // Listeners are called at once on the calling thread, unlike Android, which delivers
        // NsdManager callbacks later through its own handler.
        oyente.onServiceRegistered(copia)
        busquedas.forEach { it.onServiceFound(copia) }
    }

    @Implementation
    override fun unregisterService(oyente: NsdManager.RegistrationListener) {
        super.unregisterService(oyente)
        val (info, busquedas) = conRed {
            val info = registrados.remove(oyente) ?: return
            info to buscando.filter { tipo(it.value) == tipo(info.serviceType) }.keys.toList()
        }
        oyente.onServiceUnregistered(info)
        busquedas.forEach { it.onServiceLost(info) }
    }

    @Implementation
    override fun discoverServices(tipoBuscado: String, protocolo: Int, oyente: NsdManager.DiscoveryListener) {
        super.discoverServices(tipoBuscado, protocolo, oyente)
        val hallados = conRed {
            buscando[oyente] = tipoBuscado
            registrados.values.filter { tipo(it.serviceType) == tipo(tipoBuscado) }
        }
        oyente.onDiscoveryStarted(tipoBuscado)
        hallados.forEach { oyente.onServiceFound(it) }
    }

    @Implementation
    override fun stopServiceDiscovery(oyente: NsdManager.DiscoveryListener) {
        super.stopServiceDiscovery(oyente)
        val tipoBuscado = conRed { buscando.remove(oyente) } ?: return
        oyente.onDiscoveryStopped(tipoBuscado)
    }

    @Implementation
    override fun resolveService(info: NsdServiceInfo, oyente: NsdManager.ResolveListener) {
        // Matches by service name alone, whatever the type, while Android resolves a service by
        // name and type.
        val hallado = conRed { registrados.values.firstOrNull { it.serviceName == info.serviceName } }
            ?: return oyente.onResolveFailed(info, NsdManager.FAILURE_INTERNAL_ERROR)
        oyente.onServiceResolved(copiar(hallado).apply { hostAddresses = listOf(InetAddress.getLoopbackAddress()) })
    }

    private fun copiar(info: NsdServiceInfo) = NsdServiceInfo().apply {
        serviceName = info.serviceName
        serviceType = info.serviceType
        port = info.port
        // TXT values pass through String with the default charset, so bytes that are not valid
        // text may come back changed.
        for ((k, v) in info.attributes) setAttribute(k, v?.let { String(it) })
    }

    companion object {
        private val registrados = mutableMapOf<NsdManager.RegistrationListener, NsdServiceInfo>()
        private val buscando = mutableMapOf<NsdManager.DiscoveryListener, String>()
        private fun tipo(t: String?) = t.orEmpty().trimEnd('.')

        private var telefono: Any? = null

        /** Una red por teléfono: cada prueba de Robolectric trae una Application nueva. */
        private inline fun <T> conRed(f: () -> T): T = synchronized(this) {
            val app = RuntimeEnvironment.getApplication()
            if (app !== telefono) { telefono = app; registrados.clear(); buscando.clear() }
            f()
        }
    }
}
