/*
 * PIN-based lock settings; protection counts as enabled only when a PIN hash is set.
 */
package com.ixrivik.appflometro

data class SecuritySettings(
    val pinHash: String = "",
    val biometricEnabled: Boolean = false
) {
    val enabled: Boolean get() = pinHash.isNotBlank()
}
