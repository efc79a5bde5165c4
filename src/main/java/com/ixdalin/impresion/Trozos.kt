package com.ixdalin.impresion

/**
 * Parte un trabajo en trozos y da el tamaño de trozo y la pausa que
 * corresponden a cada transporte.
 */
object Trozos {

    const val TAMANO_BLUETOOTH = 512
    const val PAUSA_BLUETOOTH_MS = 40L

    /** USB: trozos de 4 KB por bulkTransfer. */
    const val TAMANO_USB = 4096
    // Sin pausa: bulkTransfer ya espera a que se complete cada trozo.
    const val PAUSA_USB_MS = 0L

    /** Red: trozos grandes, sin pausa. */
    const val TAMANO_RED = 8192
    const val PAUSA_RED_MS = 0L

    /**
     * BLE: el límite mínimo de un paquete (MTU 23 menos 3 de encabezado):
     * 20 bytes.
     */
    const val TAMANO_BLE = 20
    const val PAUSA_BLE_MS = 15L

    /** Divide [bytes] en trozos de como mucho [tamano] bytes, en orden. */
    fun partir(bytes: ByteArray, tamano: Int): List<ByteArray> {
        // A size of zero or less is rejected here, because the loop below would never advance.
        require(tamano > 0) { "tamaño inválido" }
        // Empty input gives an empty list, so nothing gets sent.
        if (bytes.isEmpty()) return emptyList()
        // Capacity is the rounded-up count: 10000 bytes at 4096 gives 3 chunks (4096, 4096, 1808).
        val trozos = ArrayList<ByteArray>((bytes.size + tamano - 1) / tamano)
        var pos = 0
        while (pos < bytes.size) {
            val fin = minOf(pos + tamano, bytes.size)
            trozos.add(bytes.copyOfRange(pos, fin))
            pos = fin
        }
        return trozos
    }

    /**
     * Any name not listed, including a different letter case, falls back to the network values.
     */
    fun tamanoPara(transporte: String) = when (transporte) {
        "bluetooth" -> TAMANO_BLUETOOTH
        "usb" -> TAMANO_USB
        "ble" -> TAMANO_BLE
        else -> TAMANO_RED
    }

    fun pausaPara(transporte: String) = when (transporte) {
        "bluetooth" -> PAUSA_BLUETOOTH_MS
        "usb" -> PAUSA_USB_MS
        "ble" -> PAUSA_BLE_MS
        else -> PAUSA_RED_MS
    }
}
