/*
 * Three fixed tab values; declaration order sets each one's ordinal.
 */
package br.com.telvedor.recepcao.ui.screens

enum class HomeTab { Registration, Songs, Groups }
