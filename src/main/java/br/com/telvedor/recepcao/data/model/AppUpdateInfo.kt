/*
 * Describes the newest app build: version code and name, APK address, a required flag and a
 * message.
 */
package br.com.telvedor.recepcao.data.model

data class AppUpdateInfo(
    val latestVersionCode: Int,
    val latestVersionName: String,
    val apkUrl: String,
    val required: Boolean,
    val message: String,
)
