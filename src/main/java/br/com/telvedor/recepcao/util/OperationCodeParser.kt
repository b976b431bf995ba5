/*
 * Turns scanned or typed text into an uppercase operation code by trying a known prefix, then a
 * code= query parameter, then the whole trimmed text.
 */
package br.com.telvedor.recepcao.util

object OperationCodeParser {
    fun parse(rawText: String?): String? {
        val value = rawText?.trim().orEmpty()
        if (value.isBlank()) return null

        val recepcpjcPrefixes = listOf("RECEPCPJC|", "RECEPCPJC:")
        // A prefix followed only by blanks falls through to the later checks.
        recepcpjcPrefixes.firstNotNullOfOrNull { prefix ->
            if (value.startsWith(prefix, ignoreCase = true)) value.substring(prefix.length) else null
        }?.takeUnless { it.isBlank() }?.let { raw ->
            return raw.trim().uppercase()
        }

        val urlCode = Regex("[?&]code=([A-Za-z0-9]+)").find(value)
            ?.groupValues
            ?.getOrNull(1)
        if (!urlCode.isNullOrBlank()) return urlCode.uppercase()

        return value.uppercase()
    }
}
