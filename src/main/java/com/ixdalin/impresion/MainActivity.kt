package com.ixdalin.impresion

import android.os.Bundle
import com.getcapacitor.BridgeActivity

/** La actividad de inicio: el host de Capacitor con los dos plugins de la app. */
class MainActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        registerPlugin(ImpresionPlugin::class.java)
        registerPlugin(RedLocalPlugin::class.java)
        super.onCreate(savedInstanceState)
    }
}
