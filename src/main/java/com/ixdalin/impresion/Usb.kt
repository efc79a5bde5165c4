/*
 * Finds a USB printer among the attached devices by a "vid:pid" hex address and writes a job of
 * bytes to it over a bulk OUT endpoint. dispositivo resolves the address. enviar expects
 * permission already granted, then picks an interface, opens the device, claims the interface and
 * sends 4096-byte pieces from Trozos. Failures surface as ErrorTransporte.
 */
package com.ixdalin.impresion

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager

/**
 * Impresoras USB SIN root.
 */
object Usb {

    /** Acción del PendingIntent del permiso USB. */
    const val ACCION_PERMISO = "com.ixdalin.impresion.PERMISO_USB"

    fun manager(ctx: Context): UsbManager =
        ctx.getSystemService(Context.USB_SERVICE) as UsbManager

    /**
     * Las impresoras declaran la interfaz de clase Printer (7).
     */
    fun esImpresora(d: UsbDevice): Boolean =
        (0 until d.interfaceCount).any { d.getInterface(it).interfaceClass == 7 }

    /**
     * Each id becomes four lowercase hex digits, so vendor 1208 and product 514 give "04b8:0202",
     * the form dispositivo parses back.
     */
    fun direccionDe(d: UsbDevice): String =
        "%04x:%04x".format(d.vendorId, d.productId)

    /**
     * Busca entre los dispositivos conectados el que tenga el vid:pid (en hex)
     * de la dirección.
     */
    fun dispositivo(ctx: Context, direccion: String?): UsbDevice {
        val partes = direccion?.trim()?.split(":") ?: emptyList()
        if (partes.size != 2) {
            throw ErrorTransporte("Dirección inválida: $direccion")
        }
        // Text that is not hex throws NumberFormatException here rather than ErrorTransporte.
        val vid = partes[0].toInt(16)
        val pid = partes[1].toInt(16)
        return manager(ctx).deviceList.values.firstOrNull {
            it.vendorId == vid && it.productId == pid
        } ?: throw ErrorTransporte("No se encontró la impresora USB $direccion")
    }

    fun enviar(ctx: Context, d: UsbDevice, bytes: ByteArray) {
        val m = manager(ctx)
        if (!m.hasPermission(d)) {
            throw ErrorTransporte("Sin permiso USB: acepta el diálogo")
        }

        // Falls back to interface 0 when no interface reports class 7.
        val iface = (0 until d.interfaceCount)
            .map { d.getInterface(it) }
            .firstOrNull { it.interfaceClass == 7 }
            ?: d.getInterface(0)

        // Salida por bulk: el canal por donde se mandan los datos a la impresora.
        val salida = (0 until iface.endpointCount)
            .map { iface.getEndpoint(it) }
            .firstOrNull { it.direction == UsbConstants.USB_DIR_OUT && it.type == UsbConstants.USB_ENDPOINT_XFER_BULK }
            ?: throw ErrorTransporte("La impresora USB no tiene endpoint de salida")

        val conexion = m.openDevice(d)
            ?: throw ErrorTransporte("No se pudo abrir la impresora USB")
        try {
            // Passing true forces the claim, detaching a kernel driver that may hold the
            // interface.
            if (!conexion.claimInterface(iface, true)) {
                throw ErrorTransporte("No se pudo tomar la interfaz USB")
            }
            for (trozo in Trozos.partir(bytes, Trozos.TAMANO_USB)) {
                // Each piece may block for up to 5000 ms before the transfer gives up.
                val enviados = conexion.bulkTransfer(salida, trozo, trozo.size, 5000)
                if (enviados < 0) throw ErrorTransporte("La impresora USB no responde")
            }
            conexion.releaseInterface(iface)
        } finally {
            // Closing in finally frees the connection even when a transfer throws, while
            // releaseInterface runs only after every piece succeeds.
            conexion.close()
        }
    }
}
