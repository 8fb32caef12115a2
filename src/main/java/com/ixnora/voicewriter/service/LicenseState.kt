/*
 * Closed set of states that LicenseManager publishes; only Error carries data, a user-facing
 * message.
 */
package com.ixnora.voicewriter.service

sealed class LicenseState {
    data object Unknown : LicenseState()
    data object Licensed : LicenseState()
    data object Unlicensed : LicenseState()
    data object Expired : LicenseState()
    data object Validating : LicenseState()
    data class Error(val message: String) : LicenseState()
}
