/*
 * An I/O exception type that carries an error message.
 */
package com.drarilix.chuantu.data

import java.io.IOException

class ApiException(message: String) : IOException(message)
