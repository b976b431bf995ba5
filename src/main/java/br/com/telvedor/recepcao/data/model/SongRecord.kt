/*
 * Immutable song entry tied to a group id, with an optional thumbnail URL.
 */
package br.com.telvedor.recepcao.data.model

data class SongRecord(
    val id: Long,
    val groupId: Long,
    val youtubeUrl: String,
    val youtubeTitle: String,
    val youtubeThumbUrl: String?,
)
