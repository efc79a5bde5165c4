/*
 * Sends a byte array to a paired printer over Bluetooth Classic through an RFCOMM socket, or over
 * BLE through a GATT characteristic write. Both send paths first call dispositivo, which uses
 * adaptador to check the adapter and requires a valid, bonded address. Each path then splits the
 * data with Trozos.partir and writes one piece at a time with a pause after each. In the BLE path,
 * GATT callbacks on another thread pick the target characteristic and release latches that the
 * calling thread waits on. Failures surface as ErrorTransporte carrying a message ready to
 * display.
 */
package com.ixdalin.impresion

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context

import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Transporte Bluetooth con dos backends: Classic SPP y BLE GATT.
 */
object Bluetooth {

    /** UUID SPP/RFCOMM genérico de impresoras Bluetooth Classic. */
    private val SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")

    /**
     * Servicios GATT conocidos de impresoras BLE. Cada uno se prueba en orden junto con la
     * característica del mismo índice en CARACTERISTICAS.
     */
    private val SERVICIOS = listOf(
        "000018f0-0000-1000-8000-00805f9b34fb",
        "e7810a71-73ae-499d-8c15-faa9aef0c3f2",
        "49535343-fe7d-4ae5-8fa9-9fafd205e455"
    ).map(UUID::fromString)

    /**
     * Must stay the same length and order as SERVICIOS, because onServicesDiscovered reads
     * CARACTERISTICAS[i] for SERVICIOS index i; a shorter list throws IndexOutOfBoundsException.
     */
    private val CARACTERISTICAS = listOf(
        "00002af1-0000-1000-8000-00805f9b34fb",
        "bef8d6c9-9c21-4c9e-b632-bd58c1009f9f",
        "49535343-8841-43f4-a8d4-ecbe34729bb3"
    ).map(UUID::fromString)

    /**
     * Every public operation here starts through this check; a missing manager, a missing adapter
     * or a disabled adapter each become an ErrorTransporte instead of a null.
     */
    fun adaptador(ctx: Context): BluetoothAdapter {
        val bm = ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val a = bm?.adapter ?: throw ErrorTransporte("Este equipo no tiene Bluetooth")
        if (!a.isEnabled) throw ErrorTransporte("Bluetooth apagado")
        return a
    }

    /** Impresoras Bluetooth Classic ya emparejadas. */
    fun emparejados(ctx: Context): List<BluetoothDevice> = try {
        // A null bonded set is returned as an empty list.
        adaptador(ctx).bondedDevices?.toList() ?: emptyList()
    } catch (e: SecurityException) {
        throw ErrorTransporte("Sin permiso de Bluetooth: acéptalo en la app")
    }

    /**
     * Valida la dirección y el estado de emparejamiento antes de abrir el canal.
     */
    fun dispositivo(ctx: Context, direccion: String?): BluetoothDevice {
        val a = adaptador(ctx)
        // A null address becomes an empty string, which fails the check below; trimming and
        // uppercasing let input like " aa:bb:cc:dd:ee:ff" pass checkBluetoothAddress, which
        // accepts only uppercase hex.
        val addr = direccion?.trim()?.uppercase().orEmpty()
        if (!BluetoothAdapter.checkBluetoothAddress(addr)) {
            throw ErrorTransporte("Dirección inválida: $direccion")
        }
        val remoto = a.getRemoteDevice(addr)
        // Unbonded devices are rejected here, before any socket or GATT connection is attempted.
        if (remoto.bondState != BluetoothDevice.BOND_BONDED) {
            throw ErrorTransporte("Impresora no emparejada: emparéjala en la app")
        }
        return remoto
    }

    fun emparejar(ctx: Context, direccion: String?): Boolean {
        val a = adaptador(ctx)
        val addr = direccion?.trim()?.uppercase().orEmpty()
        if (!BluetoothAdapter.checkBluetoothAddress(addr)) {
            throw ErrorTransporte("Dirección inválida: $direccion")
        }
        val remoto = a.getRemoteDevice(addr)
        // Short-circuits: a bonded device returns true without calling createBond; otherwise the
        // result only tells whether bonding was started.
        return remoto.bondState == BluetoothDevice.BOND_BONDED || remoto.createBond()
    }

    /** Impresoras Bluetooth Classic. */
    @SuppressLint("MissingPermission")
    fun enviarSpp(ctx: Context, direccion: String?, bytes: ByteArray) {
        val device = dispositivo(ctx, direccion)
        try {
            // Failures to cancel discovery are ignored, so sending continues even if this call
            // throws.
            adaptador(ctx).cancelDiscovery()
        } catch (e: Exception) {
        }
        val socket = try {
            device.createRfcommSocketToServiceRecord(SPP)
        } catch (e: SecurityException) {
            throw ErrorTransporte("Sin permiso de Bluetooth: acéptalo en la app")
        }

        // use closes the socket on both success and exception, including a failed connect.
        socket.use { s ->
            s.connect()
            val out = s.outputStream
            Trozos.partir(bytes, Trozos.TAMANO_BLUETOOTH).forEach { pieza ->
                out.write(pieza)
                out.flush()
                Thread.sleep(Trozos.PAUSA_BLUETOOTH_MS)
            }
            // Keeps the socket open 300 ms longer after the last piece before use closes it.
            Thread.sleep(300)
        }
    }

    /** Impresoras Bluetooth BLE. */
    @SuppressLint("MissingPermission")
    fun enviarBle(ctx: Context, direccion: String?, bytes: ByteArray) {
        val device = dispositivo(ctx, direccion)
        val conectado = CountDownLatch(1)
        // These three variables are written by callbacks on another thread and read only after the
        // matching latch is awaited.
        var gattError: String? = null
        var destino: BluetoothGattCharacteristic? = null
        // Each chunk installs a fresh latch, and the write callback always counts down the current
        // one.
        var escrito = CountDownLatch(1)

        val gatt: BluetoothGatt? = device.connectGatt(ctx, false, object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
                when (newState) {
                    BluetoothProfile.STATE_CONNECTED -> g.discoverServices()
                    BluetoothProfile.STATE_DISCONNECTED -> {
                        // Keeps an earlier error message; a disconnect before discovery finishes
                        // still releases the waiting caller, with this error set.
                        gattError = gattError ?: "Bluetooth desconectado"
                        conectado.countDown()
                    }
                }
            }

            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
                // Buscar en los servicios conocidos, en orden.
                for ((i, su) in SERVICIOS.withIndex()) {
                    val srv = g.getService(su)
                    val c = srv?.getCharacteristic(CARACTERISTICAS[i])
                    if (c != null) { destino = c; break }
                }
                // No known service and characteristic pair found, so the caller fails with this
                // message instead of writing.
                if (destino == null) gattError = "La impresora Bluetooth no expone un servicio ESC/POS conocido"
                conectado.countDown()
            }

            override fun onCharacteristicWrite(
                g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int
            ) {
                escrito.countDown()
            }
        })

        try {
            // Released by discovery or disconnect; if neither happens within 8 s, including when
            // connectGatt returned null, this throws before gatt is used.
            if (!conectado.await(8, TimeUnit.SECONDS)) {
                throw ErrorTransporte("No responde en $direccion")
            }
            gattError?.let { throw ErrorTransporte(it) }

            // Non-null here: reaching this line means gattError is null, which only happens after
            // discovery set destino.
            val c = destino!!
            c.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            // BLE limita ~20 bytes por paquete (MTU por defecto).
            Trozos.partir(bytes, Trozos.TAMANO_BLE).forEach { pieza ->
                escrito = CountDownLatch(1)
                c.value = pieza
                if (!gatt!!.writeCharacteristic(c)) {
                    throw ErrorTransporte("No se pudo escribir por Bluetooth")
                }
                // The await result is ignored, so a missing write callback delays each piece by up
                // to 500 ms but does not abort the send.
                escrito.await(500, TimeUnit.MILLISECONDS)
                Thread.sleep(Trozos.PAUSA_BLE_MS)
            }
            Thread.sleep(300)
        } finally {
            try {
                // Runs on success and on any failure; exceptions from disconnect or close are
                // swallowed so they do not replace the original error.
                gatt?.disconnect()
                gatt?.close()
            } catch (e: Exception) {
            }
        }
    }
}
