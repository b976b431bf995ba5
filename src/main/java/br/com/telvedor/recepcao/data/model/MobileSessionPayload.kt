/*
 * Joins a user record with an installation ID, a device name and an access state, which cannot be
 * null here.
 */
package br.com.telvedor.recepcao.data.model

data class MobileSessionPayload(
    val user: MobileUserRecord,
    val installationId: String,
    val deviceName: String,
    val access: OperationAccessState,
)
