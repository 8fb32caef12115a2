/*
 * Errors thrown by PolarLicense; ServerError and NotPermitted use the server's detail as their
 * message when present, otherwise a fixed fallback.
 */
package com.ixnora.voicewriter.service

sealed class PolarLicenseError(message: String) : Exception(message) {
    class InvalidKey : PolarLicenseError("Invalid license key")
    class BadServerResponse : PolarLicenseError("Invalid server response")
    class ServerError(val code: Int, val detail: String?) : PolarLicenseError(detail ?: "Server error ($code)")
    class NotPermitted(val detail: String?) : PolarLicenseError(detail ?: "Not permitted")
}
