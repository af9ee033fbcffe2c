/*
 * Wraps an input stream so bytes read from it are decrypted with a caller-given key, using the
 * cipher transformation chosen at construction.
 */
package com.welrelio.reader.reader.util

import java.io.InputStream

import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.SecretKey

class RawResourceWrapper(private val transformation: String) {

    fun read(inputStream: InputStream, key: SecretKey): CipherInputStream {
        val cipher = Cipher.getInstance(transformation)
        cipher.init(Cipher.DECRYPT_MODE, key)
        return CipherInputStream(inputStream, cipher)
    }
}
