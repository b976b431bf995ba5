/*
 * Named theme colours as ARGB literals whose top byte, FF in every constant, makes each colour
 * fully opaque.
 */
package br.com.telvedor.recepcao.ui.theme

import androidx.compose.ui.graphics.Color

val Sand = Color(0xFFF6F1E7)
val SandLight = Color(0xFFFFFBF5)
val SandDark = Color(0xFF121824)
val Slate = Color(0xFF1B2331)
val SlateSoft = Color(0xFF253043)
val Clay = Color(0xFFD2542D)
val ClayDark = Color(0xFF8F2F1A)
val ClayLight = Color(0xFFFFB59F)
val Forest = Color(0xFF169873)
val ForestLight = Color(0xFF7FE8C7)
val Ink = Color(0xFF202532)
val Mist = Color(0xFF6C7688)
val Cloud = Color(0xFFE7ECF5)
