package com.landicorp.android.eptapi.device.beeper;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Plays a sine tone on an AudioTrack, one short buffer at a time.
 */
class AudioBeeper {
    private static final int SAMPLE_RATE = 8000;
    /** 20 ms of 16-bit mono samples. */
    private static final int SAMPLES = SAMPLE_RATE / 50;

    private AudioTrack track;
    private byte[] tone;

    /**
     * Prepares a track with a tone of rate Hz, replacing the one before.
     */
    synchronized void start(int rate) {
        stop();
        tone = new byte[SAMPLES * 2];
        for (int i = 0; i < SAMPLES; i++) {
            short sample = (short) (Math.sin(2 * Math.PI * rate * i / SAMPLE_RATE) * Short.MAX_VALUE);
            tone[2 * i] = (byte) sample;
            tone[2 * i + 1] = (byte) (sample >> 8);
        }
        int bufferSize = Math.max(tone.length, AudioTrack.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT));
        track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        track.play();
    }

    /**
     * Writes one buffer of the tone; does nothing once stopped.
     */
    synchronized void play() {
        if (track != null) {
            track.write(tone, 0, tone.length);
        }
    }

    synchronized void stop() {
        if (track != null) {
            track.stop();
            track.release();
            track = null;
        }
    }
}
