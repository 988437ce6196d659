package com.landicorp.android.eptapi.device.beeper;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Plays a sine tone on an AudioTrack, one short buffer at a time, each going on from the phase
 * where the one before ended.
 */
class AudioBeeper {
    private static final int SAMPLE_RATE = 44100;
    /** 20 ms of 16-bit mono samples. */
    private static final int SAMPLES = SAMPLE_RATE / 50;

    private final byte[] tone = new byte[SAMPLES * 2];
    private AudioTrack track;
    /** Phase advance per sample, in radians. */
    private double step;
    private double phase;

    /**
     * Prepares a track with a tone of rate Hz, replacing the one before.
     */
    synchronized void start(int rate) {
        stop();
        step = 2 * Math.PI * rate / SAMPLE_RATE;
        phase = 0;
        int bufferSize = Math.max(tone.length, AudioTrack.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT));
        track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        track.play();
    }

    /**
     * Writes the next buffer of the tone; does nothing once stopped.
     */
    synchronized void play() {
        if (track != null) {
            for (int i = 0; i < SAMPLES; i++) {
                short sample = (short) (Math.sin(phase) * Short.MAX_VALUE);
                tone[2 * i] = (byte) sample;
                tone[2 * i + 1] = (byte) (sample >> 8);
                phase = (phase + step) % (2 * Math.PI);
            }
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
