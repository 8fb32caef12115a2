/*
 * Exception carrying a message for responses the hosted service sends that cannot be parsed.
 */
package com.ixnora.voicewriter.core

class HostedException(message: String) : Exception(message)
