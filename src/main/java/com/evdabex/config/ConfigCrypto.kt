package com.evdabex.config

import java.io.IOException
import java.io.InputStream

/**
 * www/runtime.cache is the config hidden from a reader. It is not decoded here: decryptConfig
 * always fails, so readConfigJson falls back to the plain www/config.json.
 */
object ConfigCrypto {
    @JvmStatic
    @Throws(IOException::class)
    fun decryptConfig(input: InputStream): ByteArray =
        throw IOException("runtime.cache is not decoded")
}
