/*
 * Plays alert sounds through MediaPlayer: a looping alarm held in a field until stopAlert, and a
 * one-shot test sound with its own player. Both fall back to the default notification sound when
 * given an empty URI string. The isPlaying flag keeps a second startAlert call from stacking
 * another looping player.
 */
package com.prisarix.powertripalert

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri

class SoundAlertManager(private val context: Context) {
    private var mediaPlayer: MediaPlayer? = null
    private var isPlaying = false

    fun startAlert(soundUri: String) {
        if (isPlaying) return

        try {
            val alertUri = if (soundUri.isEmpty()) {
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            } else {
                Uri.parse(soundUri)
            }

            // Kept before it is set up, so that a failure below can release it.
            MediaPlayer().also { mediaPlayer = it }.apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .build()
                )
                setDataSource(context, alertUri)
                // Loops until stopAlert is called, since nothing else here stops it.
                isLooping = true
                prepare()

                // Get audio manager to set volume
                val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM)
                // Raises the alarm stream to its maximum with no flags, so no volume UI is shown,
                // and the level is not restored afterwards.
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, maxVolume, 0)

                start()
            }
            // Set only after start succeeds, so a failed attempt leaves the flag false and a later
            // call can try again.
            isPlaying = true

        } catch (e: Exception) {
            mediaPlayer?.release()
            mediaPlayer = null
            e.printStackTrace()
        }
    }

    fun stopAlert() {
        mediaPlayer?.apply {
            // Inside apply, this isPlaying is the player's own state, not the class field.
            if (isPlaying) {
                stop()
            }
            release()
        }
        mediaPlayer = null
        isPlaying = false
    }

    fun playTestSound(soundUri: String) {
        var testPlayer: MediaPlayer? = null
        try {
            val alertUri = if (soundUri.isEmpty()) {
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            } else {
                Uri.parse(soundUri)
            }

            // Kept in a local rather than the field, so it never touches a running alert; the
            // player releases itself when playback completes.
            MediaPlayer().also { testPlayer = it }.apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build()
                )
                setDataSource(context, alertUri)
                prepare()
                setOnCompletionListener {
                    release()
                }
                start()
            }
        } catch (e: Exception) {
            testPlayer?.release()
            e.printStackTrace()
        }
    }
}
