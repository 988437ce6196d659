/*
 * Catches the PCM that BeepApi writes to AudioTrack through Robolectric's audio listener. It
 * checks that the tone is smooth and has the asked frequency, and that distory, beep(0) and the
 * end of the time each stop it.
 */
package com.landicorp.android.eptapi.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.AudioTrack;

import com.landicorp.android.eptapi.device.beeper.BeepApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class BeepApiTest {
    private final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
    /**
     * Set on the listener's thread and read on the test thread, hence volatile.
     */
    private volatile int sampleRate;

    private short[] samples() {
        byte[] bytes = pcm.toByteArray();
        short[] samples = new short[bytes.length / 2];
        for (int i = 0; i < samples.length; i++) {
            // Samples are 16-bit little-endian: the low byte is masked and the high byte keeps its
            // sign.
            samples[i] = (short) ((bytes[2 * i] & 0xFF) | bytes[2 * i + 1] << 8);
        }
        return samples;
    }

    /** Whether a thread runs BeepApi's play loop. */
    private static boolean playing() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith(BeepApi.class.getName() + "$") && frame.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void beepWritesToneWhileItLasts() throws Exception {
        ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
            @Override
            public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
                sampleRate = format.getSampleRate();
                pcm.write(data, 0, data.length);
            }
        });
        BeepApi beeper = new BeepApi();
        beeper.beep(60000);
        Thread.sleep(50);
        short[] tone = samples();
        // More than 40 ms of samples must arrive within 50 ms; at 44100 Hz that is over 1764.
        assertTrue("tone written while beeping", tone.length > 2 * sampleRate / 50);
        // A full-scale sine at 720 Hz moves at most 2π·720/rate·32767 per sample, about 3361 at
        // 44100 Hz, plus 2 for rounding. A larger step means the wave broke between buffers.
        double maxStep = 2 * Math.PI * 720 / sampleRate * Short.MAX_VALUE + 2;
        for (int i = 1; i < tone.length; i++) {
            assertTrue("no jump at sample " + i, Math.abs(tone[i] - tone[i - 1]) <= maxStep);
        }
        beeper.distory();
        Thread.sleep(50);
        // Waits out data already queued before measuring, so only writes made after distory could
        // change the size.
        int afterDistory = pcm.size();
        Thread.sleep(100);
        assertEquals("distory ends the sound", afterDistory, pcm.size());
        beeper.beep(60000);
        beeper.beep(0);
        Thread.sleep(50);
        assertFalse("beep(0) ends the play loop", playing());

        pcm.reset();
        beeper.beep(5000, 150);
        Thread.sleep(50);
        tone = samples();
        int rises = 0;
        for (int i = 1; i < tone.length; i++) {
            if (tone[i - 1] < 0 && tone[i] >= 0) {
                rises++;
            }
        }
        // Each rise through zero is one cycle, so rises times rate divided by the sample count is
        // the frequency, to within 100 Hz.
        assertEquals("5000 Hz", 5000, (double) rises * sampleRate / tone.length, 100);
        // By now 450 ms have passed since the 150 ms beep began.
        Thread.sleep(400);
        long afterEnd = pcm.size();
        Thread.sleep(100);
        assertEquals("silent once the time is over", afterEnd, pcm.size());
    }
}
