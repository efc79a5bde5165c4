// Sustituto: una impresora BLE emparejada. Su GATT ofrece el servicio ESC/POS
// 000018f0 con la característica 00002af1, avisa la conexión y guarda cada escritura.
package com.ixdalin.impresion.sustitutos

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.util.UUID

class ImpresoraBle(val direccion: String, nombre: String = "Impresora BLE") {
    private val bytes = ByteArrayOutputStream()

    init {
        val d = ImpresoraSpp.emparejar(direccion, nombre)
        shadowOf(d).setGattConnectionInterceptor { gatt ->
            val sombra = shadowOf(gatt)
            val delPlugin = sombra.gattCallback
            sombra.setGattCallback(object : BluetoothGattCallback() {
                override fun onConnectionStateChange(g: BluetoothGatt, status: Int, estado: Int) =
                    delPlugin.onConnectionStateChange(g, status, estado)
                override fun onServicesDiscovered(g: BluetoothGatt, status: Int) =
                    delPlugin.onServicesDiscovered(g, status)
                override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                    synchronized(bytes) { bytes.write(c.value) }
                    delPlugin.onCharacteristicWrite(g, c, status)
                }
            })
            val servicio = BluetoothGattService(UUID.fromString("000018f0-0000-1000-8000-00805f9b34fb"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY)
            servicio.addCharacteristic(BluetoothGattCharacteristic(UUID.fromString("00002af1-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE))
            sombra.addDiscoverableService(servicio)
            // The connection is reported at once and always as successful, with no delay or failed
            // attempt as a real device may give.
            sombra.notifyConnection(direccion)
        }
    }

    fun recibido(): ByteArray = synchronized(bytes) { bytes.toByteArray() }
}
