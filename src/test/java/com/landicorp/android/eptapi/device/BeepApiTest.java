package com.landicorp.android.eptapi.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.AudioTrack;

import com.landicorp.android.eptapi.device.beeper.BeepApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.concurrent.atomic.AtomicLong;

@RunWith(RobolectricTestRunner.class)
public class BeepApiTest {

    @Test
    public void beepWritesToneWhileItLasts() throws Exception {
        final AtomicLong bytes = new AtomicLong();
        final AtomicLong loud = new AtomicLong();
        ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
            @Override
            public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
                bytes.addAndGet(data.length);
                for (int i = 1; i < data.length; i += 2) {
                    if (Math.abs(data[i]) > 64) {
                        loud.incrementAndGet();
                    }
                }
            }
        });
        new BeepApi().beep(1000, 150);
        Thread.sleep(50);
        assertTrue("tone written while beeping", bytes.get() > 0 && loud.get() > 0);
        Thread.sleep(400);
        long afterEnd = bytes.get();
        Thread.sleep(100);
        assertEquals("silent once the time is over", afterEnd, bytes.get());
    }
}
