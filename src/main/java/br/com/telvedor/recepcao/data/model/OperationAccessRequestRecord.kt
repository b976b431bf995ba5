/*
 * Immutable access request for one installation, where the three timestamps and the linked
 * operation may each be null.
 */
package br.com.telvedor.recepcao.data.model

data class OperationAccessRequestRecord(
    val id: Long,
    val status: String,
    val installationId: String,
    val deviceName: String,
    val requestedAt: String?,
    val reviewedAt: String?,
    val revokedAt: String?,
    val operation: OperationRecord?,
)
