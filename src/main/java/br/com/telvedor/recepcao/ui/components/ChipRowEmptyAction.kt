package br.com.telvedor.recepcao.ui.components

/**
 * Ação no-op (`() -> Unit`) usada como callback dos chips de ChipRow.
 */
internal val ChipRowEmptyAction: () -> Unit = {}
