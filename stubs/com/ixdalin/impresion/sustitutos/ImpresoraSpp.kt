// Sustituto: una impresora Bluetooth clásica (SPP) ya emparejada. El socket RFCOMM
// de Robolectric es uno solo y su tubo se traba pasados 1024 bytes: se le da un
// flujo de salida que guarda todo lo que recibe, y al cerrarse queda listo para la
// conexión siguiente, como el socket nuevo que da Android en cada una.
package com.ixdalin.impresion.sustitutos

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothSocket
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.PipedOutputStream

class ImpresoraSpp(val direccion: String, nombre: String = "Impresora SPP") {
    private val bytes = ByteArrayOutputStream()
    val dispositivo: BluetoothDevice
    val socket: BluetoothSocket = Shadow.newInstanceOf(BluetoothSocket::class.java)

    init {
        dispositivo = emparejar(direccion, nombre)
        shadowOf(socket).setOutputStream(object : PipedOutputStream() {
            override fun write(b: Int) = synchronized(bytes) { bytes.write(b) }
            override fun write(b: ByteArray, off: Int, len: Int) = synchronized(bytes) { bytes.write(b, off, len) }
            override fun flush() {}
            override fun close() {}
        })
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice::class.java, "bluetoothSocket", socket)
    }

    /** La impresora no contesta: el connect del socket falla. */
    fun apagar() {
        shadowOf(socket).setConnectException(IOException("read failed, socket might closed or timeout"))
        SocketSppQueSeReabre.estado(shadowOf(socket), "CLOSED")
    }

    fun recibido(): ByteArray = synchronized(bytes) { bytes.toByteArray() }

    companion object {
        /** Enciende el Bluetooth del equipo y deja el dispositivo entre los emparejados. */
        fun emparejar(direccion: String, nombre: String): BluetoothDevice {
            val ctx = RuntimeEnvironment.getApplication()
            val adaptador = (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
            shadowOf(adaptador).setState(android.bluetooth.BluetoothAdapter.STATE_ON)
            shadowOf(adaptador).setEnabled(true)
            val d = adaptador.getRemoteDevice(direccion)
            shadowOf(d).setName(nombre)
            shadowOf(d).setBondState(BluetoothDevice.BOND_BONDED)
            // Como en Android 12+: sin BLUETOOTH_CONNECT sus APIs lanzan SecurityException.
            shadowOf(d).setShouldThrowSecurityExceptions(true)
            shadowOf(adaptador).setBondedDevices(adaptador.bondedDevices.orEmpty() + d)
            return d
        }
    }
}

/** El socket RFCOMM compartido: tras close() vuelve al estado inicial para aceptar otra conexión. */
@Implements(BluetoothSocket::class)
class SocketSppQueSeReabre : ShadowBluetoothSocket() {
    @Implementation
    override fun close() {
        super.close()
        estado(this, "INIT")
    }

    companion object {
        fun estado(sombra: ShadowBluetoothSocket, nombre: String) {
            val estados = Class.forName("org.robolectric.shadows.ShadowBluetoothSocket\$SocketState")
            ReflectionHelpers.setField(sombra, "state", estados.enumConstants.first { (it as Enum<*>).name == nombre })
        }
    }
}
