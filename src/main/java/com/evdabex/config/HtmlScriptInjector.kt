package com.evdabex.config

import java.io.IOException
import java.io.InputStream
import java.io.SequenceInputStream
import java.util.Collections

object HtmlScriptInjector {
    /**
     * Only the first 64 KiB are searched. A later <head> is missed, and the tag goes at the start
     * or after the BOM.
     */
    private const val PREFIX_BYTES = 64 * 1024
    /**
     * Case-sensitive. Needs whitespace or ">" after "head", so "<header>" does not match.
     */
    private val head = Regex("<head(?:\\s[^>]*)?>")

    @Throws(IOException::class)
    fun inject(input: InputStream, scriptTag: String): InputStream {
        val prefix = ByteArray(PREFIX_BYTES)
        var count = 0
        // Fill the prefix buffer until it is full or the stream ends.
        while (count < PREFIX_BYTES) {
            val read = input.read(prefix, count, PREFIX_BYTES - count)
            if (read < 0) break
            if (read != 0) {
                count += read
                continue
            }
            // A zero-length read is not end of stream. A single-byte read ensures progress.
            val single = input.read()
            if (single < 0) break
            prefix[count] = single.toByte()
            count++
        }
        // ISO-8859-1 maps each byte to one char, so match offsets equal byte offsets.
        val header = head.find(String(prefix, 0, count, Charsets.ISO_8859_1))
        // Insert after the <head> tag, else after a UTF-8 BOM, else at the very start.
        val prefixEnd = header?.range?.last?.plus(1) ?: if (
            count >= 3 &&
            prefix[0] == 0xEF.toByte() &&
            prefix[1] == 0xBB.toByte() &&
            prefix[2] == 0xBF.toByte()
        ) {
            3
        } else {
            0
        }

        val before = prefix.inputStream(0, prefixEnd)
        val injected = scriptTag.toByteArray(Charsets.UTF_8).inputStream()
        // Bytes already read past the insertion point are replayed before the rest of input, so
        // nothing is lost.
        val remainingPrefix = prefix.inputStream(prefixEnd, count - prefixEnd)
        return SequenceInputStream(
            Collections.enumeration(listOf(before, injected, remainingPrefix, input))
        )
    }
}
