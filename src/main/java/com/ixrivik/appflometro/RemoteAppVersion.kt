/*
 * Holds a remote app version's code, name, APK location and release notes.
 */
package com.ixrivik.appflometro

data class RemoteAppVersion(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val notes: String
)
