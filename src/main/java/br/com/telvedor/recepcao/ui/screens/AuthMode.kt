/*
 * Lists the two authentication modes; app state starts in Login mode.
 */
package br.com.telvedor.recepcao.ui.screens

enum class AuthMode {
    Login,
    Register
}
