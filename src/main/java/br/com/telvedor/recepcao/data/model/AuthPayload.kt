/*
 * Pairs a token string with a mobile session payload.
 */
package br.com.telvedor.recepcao.data.model

data class AuthPayload(
    val token: String,
    val session: MobileSessionPayload,
)
