/*
 * Two theme choices, Dark and Light, whose ordinals follow declaration order.
 */
package br.com.telvedor.recepcao.data.model

enum class ThemeMode {
    Dark,
    Light,
}
