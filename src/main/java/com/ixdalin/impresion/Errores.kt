package com.ixdalin.impresion

/**
 * Convierte un error técnico en un mensaje directo, en español, que el operador entiende.
 *
 * Si no reconoce el error, muestra el mensaje original (recortado) para no esconder información
 * útil al diagnosticar.
 */
object Errores {

    /**
     * Devuelve un mensaje listo para mostrar.
     * @param transporte con "red" los fallos no reconocidos se muestran como "no responde".
     * @param direccion dirección IP o MAC en juego, opcional (se adjunta si aporta).
     */
    fun legible(e: Throwable, transporte: String, direccion: String?): String {
        // Mensaje ya en castellano lanzado por el transporte: se usa tal cual.
        if (e is ErrorTransporte && !e.message.isNullOrBlank()) return e.message!!

        // Lowercased so matching ignores case. With a null message the class name is used, so a
        // bare SecurityException still matches "securityexception".
        val m = (e.message ?: e.javaClass.simpleName).lowercase()
        // Stays empty without an address, so "No responde" gets no dangling " en".
        val donde = if (direccion.isNullOrBlank()) "" else " en $direccion"

        // The first matching branch wins, so order matters. For example, a message containing both
        // "paper" and "timeout" yields "Sin papel", and permission checks run before connection
        // ones.
        return when {
            // USB sin permiso: antes que Bluetooth, cuya rama también acepta "permission".
            "usb" in m && ("permiso" in m || "permission" in m || "denied" in m) ->
                "Sin permiso USB: acepta el diálogo"

            // Permisos de Bluetooth.
            "sin permiso" in m || "permission" in m || "securityexception" in m ->
                "Sin permiso de Bluetooth: acéptalo en la app"

            // Bluetooth apagado en el dispositivo.
            "bluetooth apagado" in m || ("adapter" in m && "off" in m) ->
                "Bluetooth apagado"

            // Impresora Bluetooth no emparejada.
            "no emparejad" in m ->
                "Impresora no emparejada: emparéjala en la app"

            // Estados de la impresora: papel y tapa.
            "papel" in m || "paper" in m ->
                "Sin papel"
            "tapa" in m || "cover" in m ->
                "Tapa abierta"

            // Conexión rechazada, timeout o sin ruta.
            "econnrefused" in m || "connection refused" in m ||
                "timed out" in m || "timeout" in m ||
                "unreachable" in m || "no route" in m ||
                "failed to connect" in m ||
                "read failed" in m || "socket might closed" in m ->
                "No responde$donde"

            // El dispositivo no aparece.
            "no se encontr" in m || "not found" in m ||
                "no such device" in m ->
                "No se encontró la impresora$donde"

            // Dirección inválida.
            "direcci" in m && "inválid" in m ->
                "Dirección inválida: $direccion"

            // En red, cualquier otro fallo se trata como falta de respuesta.
            transporte == "red" -> "No responde$donde"
            else -> (e.message ?: "Error de impresión").take(120) // ultimo recurso: no esconder el dato.
        }
    }

    /**
     * Se considera sin papel si está activo alguno de los bits 0x60 del byte de estado.
     */
    fun sinPapel(estado: Int): Boolean = (estado and 0x60) != 0
}
