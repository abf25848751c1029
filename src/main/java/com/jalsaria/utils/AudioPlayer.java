/*
 * An AudioTrack in stream mode is made once; play and pause set a flag that write checks under the
 * same lock, so sound reaches the track only between play and the next pause or close.
 */
package com.jalsaria.utils;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Plays the PCM audio of a stream (8 kHz, 16-bit little-endian, mono) through an AudioTrack.
 * Data written while paused is dropped.
 */
public class AudioPlayer
{
	private static final int SAMPLE_RATE = 8000;

	private AudioTrack track;
	private boolean bPlaying = false;

	public AudioPlayer()
	{
		int minSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		// The buffer is at least 8000 samples × 2 bytes = 16000 bytes, one second of sound, or the
		// platform minimum if that is larger.
		track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, SAMPLE_RATE * 2), AudioTrack.MODE_STREAM);
	}

	public synchronized void play()
	{
		if (track != null) {
			track.play();
			bPlaying = true;
		}
	}

	public synchronized void pause()
	{
		if (track != null) {
			bPlaying = false;
			track.pause();
			// Flushing drops queued sound, so a later play does not replay stale audio.
			track.flush();
		}
	}

	public synchronized void close()
	{
		if (track != null) {
			bPlaying = false;
			track.release();
			// Nulling the track makes later play, pause and close do nothing.
			track = null;
		}
	}

	public synchronized void write(byte[] pcm, int length)
	{
		if (bPlaying)
			track.write(pcm, 0, length);
	}
}
