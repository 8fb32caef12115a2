/*
 * Exception raised when a completion is unusable, such as blank content.
 */
package com.ixnora.voicewriter.core

class LLMException(message: String) : Exception(message)
