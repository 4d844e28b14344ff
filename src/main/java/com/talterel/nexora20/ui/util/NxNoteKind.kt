package com.talterel.nexora20.ui.util

/**
 * The three looks of an [NxSoftNote]: a lookup in progress, a warning, and a finished result.
 */
enum class NxNoteKind { WORKING, WARN, DONE }
