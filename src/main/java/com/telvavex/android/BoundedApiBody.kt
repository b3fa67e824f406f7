/*
 * Reads the stream to its end in 8 KiB chunks, failing once the total exceeds the cap, then
 * decodes the bytes as strict UTF-8.
 */
package com.telvavex.android

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction

/** Reads a response body as strict UTF-8, refusing more than [MAXIMUM_BYTES]. */
object BoundedApiBody {
    const val MAXIMUM_BYTES = 1_048_576

    @Throws(IOException::class)
    fun read(input: InputStream): String {
        val buffer = ByteArrayOutputStream()
        val chunk = ByteArray(8_192)
        while (true) {
            val read = input.read(chunk)
            if (read < 0) break
            // Checked before writing, so exactly 1,048,576 bytes pass and one more byte fails.
            if (buffer.size() + read > MAXIMUM_BYTES) {
                throw IllegalStateException("The service response was too large.")
            }
            buffer.write(chunk, 0, read)
        }
        val decoder = Charsets.UTF_8
            .newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
        // Invalid bytes throw CharacterCodingException rather than being replaced.
        return decoder.decode(ByteBuffer.wrap(buffer.toByteArray())).toString()
    }
}
