package com.ixdalin.impresion

import java.io.IOException

/**
 * Error de transporte con un mensaje ya listo para mostrar.
 */
class ErrorTransporte(mensaje: String) : IOException(mensaje)
