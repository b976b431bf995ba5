/*
 * Holds a shared link plus its title, null when none was given.
 */
package br.com.telvedor.recepcao.util

data class SharedVideoPayload(
    val url: String,
    val title: String?
)
