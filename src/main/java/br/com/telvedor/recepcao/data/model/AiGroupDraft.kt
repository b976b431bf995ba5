/*
 * Carries church, pastor, group and leader names plus a transcript string as a group draft.
 */
package br.com.telvedor.recepcao.data.model

data class AiGroupDraft(
    val churchName: String,
    val pastorNames: List<String>,
    val groupName: String,
    val leaderNames: List<String>,
    val transcript: String,
)
