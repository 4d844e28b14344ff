package com.talterel.nexora20.ui.screens

/**
 * How a streamed reply finished.
 *
 * NOTHING_PLAYED: nothing from the stream reached the speaker.
 * STOPPED: playback was cut off by a newer stop.
 */
enum class NexoraStreamEnd { NOTHING_PLAYED, DONE, STOPPED }
