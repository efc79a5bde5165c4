// Sustituto: una impresora USB conectada por OTG. Es un dispositivo con una
// interfaz de clase impresora (7) y un endpoint bulk OUT; su conexión guarda los
// bytes que llegan por ese endpoint, y el diálogo de permiso USB contesta como
// Android: manda el PendingIntent de la app con EXTRA_DEVICE y EXTRA_PERMISSION_GRANTED.
package com.ixdalin.impresion.sustitutos

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Parcelable
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.shadows.ShadowUsbManager
import java.io.ByteArrayOutputStream

class ImpresoraUsb(vendedor: Int, producto: Int, conPermiso: Boolean, nombre: String = "Impresora USB") {
    val dispositivo: UsbDevice

    init {
        val salida = UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)
        val interfaz = UsbInterface(0, 0, "impresora", 7, 1, 2).apply { setEndpoints(arrayOf<Parcelable>(salida)) }
        val configuracion = UsbConfiguration(1, "impresora", 0, 50).apply { setInterfaces(arrayOf<Parcelable>(interfaz)) }
        dispositivo = UsbDevice.Builder("/dev/bus/usb/001/002", vendedor, producto, 0, 0, 0, "IXDALIN", nombre, "1.0",
            arrayOf(configuracion), null, false, false, false, false, false).build(object : IUsbSerialReader.Stub() {
                override fun getSerial(paquete: String?) = "0001"
            })
        val gestor = RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE) as UsbManager
        shadowOf(gestor).addOrUpdateUsbDevice(dispositivo, conPermiso)
        synchronized(recibidos) { recibidos.reset() }
    }

    fun recibido(): ByteArray = synchronized(recibidos) { recibidos.toByteArray() }

    companion object {
        internal val recibidos = ByteArrayOutputStream()
    }
}

/** La conexión que abre openDevice: guarda lo que sale por bulk OUT. */
@Implements(UsbDeviceConnection::class)
class ConexionUsbQueGuarda : ShadowUsbDeviceConnection() {
    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
        if (endpoint.direction != UsbConstants.USB_DIR_OUT) return -1
        synchronized(ImpresoraUsb.recibidos) { ImpresoraUsb.recibidos.write(buffer, offset, length) }
        return length
    }

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int =
        bulkTransfer(endpoint, buffer, 0, length, timeout)
}

/** UsbManager con el diálogo de permiso, que el usuario acepta: la respuesta vuelve por el PendingIntent. */
@Implements(UsbManager::class)
class GestorUsbConDialogo : ShadowUsbManager() {
    @Implementation
    protected fun requestPermission(dispositivo: UsbDevice, pi: PendingIntent) {
        grantPermission(dispositivo)
        pi.send(RuntimeEnvironment.getApplication(), 0, Intent()
            .putExtra(UsbManager.EXTRA_DEVICE, dispositivo)
            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
    }
}
