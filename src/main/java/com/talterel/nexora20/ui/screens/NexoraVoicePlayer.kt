/*
 * Plays assistant speech through a single output at a time. playStream feeds raw 16-bit mono PCM
 * into a streaming AudioTrack, and play writes a whole WAV to a cache file for MediaPlayer. Both
 * call stop() first, which tears down the current output and increments streamGen. A running
 * playStream compares its captured generation with streamGen and quits once they differ, so a
 * later stop or play from another thread cancels it.
 */
package com.talterel.nexora20.ui.screens

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaPlayer

import java.io.File
import java.io.InputStream

object NexoraVoicePlayer {
    @Volatile
    private var track: AudioTrack? = null

    /**
     * Generation counter: each stop() increments it, which ends any playStream loop that captured
     * an older value.
     */
    @Volatile
    private var streamGen = 0
    private var player: MediaPlayer? = null

    fun stop() {
        runCatching { player?.stop() }
        runCatching { player?.release() }
        player = null
        streamGen++
        val t = track
        if (t != null) {
            runCatching {
                t.pause()
                t.flush()
                t.stop()
            }
            runCatching { t.release() }
        }
        track = null
    }

    /**
     * Play streamed 16-bit mono PCM as its bytes arrive. Blocks until playback finishes
     * or is stopped. Returns how much of the reply actually reached the speaker -- see
     * [NexoraStreamEnd].
     */
    fun playStream(
        rate: Int,
        input: InputStream,
        onFirstSound: () -> Unit,
    ): NexoraStreamEnd {
        stop()
        // Captured after stop(), so only a later stop changes it.
        val gen = streamGen
        val minBuf = android.media.AudioTrack.getMinBufferSize(
            rate,
            android.media.AudioFormat.CHANNEL_OUT_MONO,
            android.media.AudioFormat.ENCODING_PCM_16BIT,
        )
        // The buffer is at least twice the minimum size or rate / 2 bytes, which is a quarter
        // second of 16-bit mono samples. If the track cannot be built, the method returns
        // NOTHING_PLAYED.
        val t = runCatching {
            android.media.AudioTrack.Builder()
                .setAudioAttributes(
                    android.media.AudioAttributes.Builder()
                        .setUsage(android.media.AudioAttributes.USAGE_ASSISTANT)
                        .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build(),
                )
                .setAudioFormat(
                    android.media.AudioFormat.Builder()
                        .setSampleRate(rate)
                        .setEncoding(android.media.AudioFormat.ENCODING_PCM_16BIT)
                        .setChannelMask(android.media.AudioFormat.CHANNEL_OUT_MONO)
                        .build(),
                )
                .setBufferSizeInBytes(maxOf(minBuf * 2, rate / 2))
                .setTransferMode(android.media.AudioTrack.MODE_STREAM)
                .build()
        }.getOrNull() ?: return NexoraStreamEnd.NOTHING_PLAYED
        track = t
        if (gen != streamGen) {
            runCatching { t.release() }
            if (track === t) track = null
            return NexoraStreamEnd.NOTHING_PLAYED
        }
        val buf = ByteArray(8192)
        var have = 0
        var written = 0L
        var started = false
        try {
            while (gen == streamGen) {
                val n = input.read(buf, have, buf.size - have)
                if (n < 0) break
                have += n
                // Only whole 2-byte samples are written. With have = 8193, whole = 8192 and the
                // odd byte is kept for the next pass.
                val whole = have - have % 2
                if (whole == 0) continue
                var off = 0
                while (off < whole && gen == streamGen) {
                    val w = t.write(buf, off, whole - off)
                    if (w < 0) break
                    written += w
                    off += w
                    // play() starts only after the first successful write, so the track already holds
                    // data, and onFirstSound fires once.
                    if (!started && gen == streamGen) {
                        t.play()
                        started = true
                        onFirstSound()
                    }
                }
                if (off < whole) break
                // Moves the leftover odd byte to the start of the buffer so the next read
                // completes its sample.
                System.arraycopy(buf, whole, buf, 0, have - whole)
                have -= whole
            }
        } catch (_: Exception) {
            // stream dropped mid-flight: play what arrived, then report the end below
        }
        // A stop during streaming has already released the track, so it is left alone here.
        if (gen != streamGen) {
            return if (written > 0) NexoraStreamEnd.STOPPED else NexoraStreamEnd.NOTHING_PLAYED
        }
        if (written == 0L) {
            runCatching { t.release() }
            track = null
            return NexoraStreamEnd.NOTHING_PLAYED
        }
        // For 16-bit mono, frames are written bytes / 2. The loop polls every 30 ms until the
        // playback head reaches that count or a stop arrives. A failed head read counts as
        // finished.
        val frames = written / 2
        while (gen == streamGen) {
            val head = runCatching { t.playbackHeadPosition.toLong() }.getOrDefault(frames)
            if (head >= frames) break
            Thread.sleep(30)
        }
        if (gen != streamGen) return NexoraStreamEnd.STOPPED
        runCatching {
            t.stop()
            t.release()
        }
        track = null
        return NexoraStreamEnd.DONE
    }

    fun play(context: Context, wav: ByteArray, onDone: () -> Unit = {}): Boolean {
        stop()
        return runCatching {
            val file = File(context.cacheDir, "nexora_voice.wav")
            file.writeBytes(wav)
            MediaPlayer().also { player = it }.apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANT)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build(),
                )
                setDataSource(file.absolutePath)
                // On completion, stop() releases the player and bumps streamGen before the caller
                // is notified.
                setOnCompletionListener {
                    this@NexoraVoicePlayer.stop()
                    onDone()
                }
                prepare()
                start()
            }
            true
        }.getOrElse {
            stop()
            false
        }
    }
}
