/*
 * Describes one group: its church, pastors, name and leaders, plus an optional YouTube link, title
 * and thumbnail.
 */
package br.com.telvedor.recepcao.data.model

data class GroupRecord(
    val id: Long,
    val churchName: String,
    val pastorNames: List<String>,
    val groupName: String,
    val leaderNames: List<String>,
    val youtubeUrl: String?,
    val youtubeTitle: String?,
    val youtubeThumbUrl: String?,
    val songs: List<SongRecord> = emptyList(),
    val presented: Boolean = false,
    val opportunityGiven: Boolean = false,
)
