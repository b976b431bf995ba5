/*
 * Immutable operation data in which the two join QR fields and closedAt are nullable and the rest
 * are required.
 */
package br.com.telvedor.recepcao.data.model

data class OperationRecord(
    val id: Long,
    val title: String,
    val pairingCode: String,
    val joinQrPayload: String?,
    val joinQrImageUrl: String?,
    val status: String,
    val startedAt: String,
    val closedAt: String?,
)
