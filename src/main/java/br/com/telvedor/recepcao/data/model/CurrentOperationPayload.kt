/*
 * Bundles an operation, a group list and an access state; the operation and access may be null.
 */
package br.com.telvedor.recepcao.data.model

data class CurrentOperationPayload(
    val operation: OperationRecord?,
    val groups: List<GroupRecord>,
    val access: OperationAccessState?,
)
