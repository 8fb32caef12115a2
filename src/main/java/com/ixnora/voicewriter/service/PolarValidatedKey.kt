package com.ixnora.voicewriter.service

/** Validate result: the key status, activation limit and customer name. */
data class PolarValidatedKey(
    val status: String,
    val limitActivations: Int,
    val customerName: String?,
)
