/*
 * Pairs a group id with a field name, compared by both values.
 */
package br.com.telvedor.recepcao.ui.screens

data class PendingChecklistUncheck(val groupId: Long, val field: String)
