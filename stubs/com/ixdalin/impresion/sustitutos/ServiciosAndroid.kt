// Sustituto de la parte de Android que corre los servicios: Robolectric solo anota
// el intent de startService/startForegroundService. Aquí cada intent llega a
// onStartCommand de una misma instancia, que se destruye cuando se detiene sola.
package com.ixdalin.impresion.sustitutos

import android.app.Service
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

object ServiciosAndroid {
    private val vivos = mutableMapOf<String, ServiceController<out Service>>()
    private var inicio = 0

    /** El servicio en marcha de esa clase, o null. */
    fun <T : Service> activo(clase: Class<T>): T? = clase.cast(vivos[clase.name]?.get())

    private var telefono: Any? = null

    /** Lleva a su servicio cada intent que la app mandó arrancar. */
    fun atender() {
        // Cada prueba de Robolectric trae una Application nueva, sin servicios en marcha.
        if (RuntimeEnvironment.getApplication() !== telefono) { telefono = RuntimeEnvironment.getApplication(); vivos.clear() }
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedService ?: return
            val nombre = intent.component?.className ?: continue
            @Suppress("UNCHECKED_CAST")
            val control = vivos.getOrPut(nombre) {
                Robolectric.buildService(Class.forName(nombre) as Class<Service>, intent).create()
            }
            control.withIntent(intent).startCommand(0, ++inicio)
            if (shadowOf(control.get()).isStoppedBySelf) {
                control.destroy()
                vivos.remove(nombre)
            }
        }
    }
}
