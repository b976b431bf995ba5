/*
 * Pairs a status string with an access request that may be null.
 */
package br.com.telvedor.recepcao.data.model

data class OperationAccessState(
    val status: String,
    val request: OperationAccessRequestRecord?,
)
