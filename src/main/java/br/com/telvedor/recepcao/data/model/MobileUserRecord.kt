/*
 * Immutable user data in which the theme preference stays a raw String.
 */
package br.com.telvedor.recepcao.data.model

data class MobileUserRecord(
    val id: Long,
    val name: String,
    val email: String,
    val themePreference: String,
)
