/*
 * Immutable record of an activation's id, status, limit and optional customer name.
 */
package com.ixnora.voicewriter.service

data class PolarActivation(
    val id: String,
    val status: String,
    val limitActivations: Int,
    val customerName: String?,
)
