/*
 * Splits shared text into its first http(s) URL and the leftover text as title.
 */
package br.com.telvedor.recepcao.util

object YouTubeShareParser {
    private val urlRegex = Regex("https?://[^\\s]+", RegexOption.IGNORE_CASE)

    fun parse(rawText: String?): SharedVideoPayload? {
        val clean = rawText?.trim().orEmpty()
        if (clean.isBlank()) return null
        val url = urlRegex.find(clean)?.value ?: return null
        val title = clean.replace(url, "").trim().ifBlank { null }
        return SharedVideoPayload(url, title)
    }
}
