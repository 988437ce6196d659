/*
 * Tests the signature panel against the test service. A sign session is started on the panel, and
 * the service's sign pad then signs, cancels or lets it time out, each outcome arriving as one
 * callback on the listener. Results come back through BytesBuffer and IntegerBuffer
 * out-parameters. Image helpers convert between BMP, JBIG-compressed and printer raster data. A
 * session needs openDevice first, and a second start while one is pending is refused.
 */
package com.landicorp.android.eptapi.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.landicorp.android.eptapi.ServiceTest;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.ImageTransformer;
import com.landicorp.android.eptapi.utils.IntegerBuffer;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SignPanelTest extends ServiceTest {
    /**
     * The same name is given to getInstance and to the service's sign pad, so both sides address
     * one device.
     */
    private static final String PAD = "SIGNPAD";

    /** Keeps the callbacks in order. */
    static class Sign extends SignPanel.OnSignListener {
        /**
         * Each callback appends one entry, so a test can compare the whole list by toString, e.g.
         * "[signed, cancel]"; failures carry their code as "fail <code>".
         */
        final List<String> calls = new ArrayList<String>();

        @Override
        public void onSigned() {
            calls.add("signed");
        }

        @Override
        public void onCancel() {
            calls.add("cancel");
        }

        @Override
        public void onTimeout() {
            calls.add("timeout");
        }

        @Override
        public void onFail(int error) {
            calls.add("fail " + error);
        }
    }

    /** A 20 x 10 1-bit BMP, its left 4 columns black. */
    private static byte[] monoBmp() {
        int[] pixels = new int[20 * 10];
        for (int i = 0; i < pixels.length; i++) {
            // i % 20 is the column in row-major order, so columns 0 to 3 of each of the 10 rows
            // are black.
            pixels[i] = i % 20 < 4 ? Color.BLACK : Color.WHITE;
        }
        return ImageTransformer.convert1BitBmp(Bitmap.createBitmap(pixels, 20, 10, Bitmap.Config.ARGB_8888)).toByteArray();
    }

    @Test
    public void signThenReadTheSignature() throws Exception {
        SignPanel panel = SignPanel.getInstance(PKG, PAD);
        assertTrue(panel.openDevice());
        Sign sign = new Sign();
        panel.startSign("0001", 30, sign);
        byte[] image = monoBmp();
        // sign returns true only while a session waits on this pad; idle() drains posted work
        // before the callback list is read.
        assertTrue(service.signPad().sign(PAD, image));
        idle();
        assertEquals("signed", sign.calls.get(0));
        BytesBuffer data = new BytesBuffer();
        IntegerBuffer seq = new IntegerBuffer();
        assertTrue(panel.getSignData(data, seq));
        assertArrayEquals(image, data.getData());
        assertEquals(1, seq.getData());
        panel.endSign();

        assertTrue(panel.setSignParam(SignPanel.SignCmd.SETPENTHICK, 3));
        IntegerBuffer thick = new IntegerBuffer();
        assertTrue(panel.getSignParam(SignPanel.SignCmd.SETPENTHICK, thick));
        assertEquals(3, thick.getData());
        // The rejected 11 leaves the call false; 3 was the value just read back.
        assertFalse("params stay within 0-10", panel.setSignParam(SignPanel.SignCmd.SETPENTHICK, 11));

        // The first listener is reused, so its list grows to two entries; the fresh listener on
        // session 0003 has a timeout of 1 and must be polled with await.
        panel.startSign("0002", 30, sign);
        service.signPad().cancel(PAD);
        idle();
        final Sign late = new Sign();
        panel.startSign("0003", 1, late);
        // assertTrue fails if await gives up before the timeout callback lands.
        assertTrue(await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !late.calls.isEmpty();
            }
        }));
        assertEquals("[signed, cancel]", sign.calls.toString());
        assertEquals("[timeout]", late.calls.toString());
        assertTrue(panel.closeDevice());
    }

    @Test
    public void oneSignAtATimeAndNoneBeforeOpen() throws Exception {
        // Starting on a pad that was never opened fails with EM_ERRHANDLE.
        SignPanel panel = SignPanel.getInstance(PKG, "PAD2");
        Sign first = new Sign();
        panel.startSign("0001", 0, first);
        idle();
        assertEquals("fail " + SignPanel.EM_ERRHANDLE, first.calls.get(0));

        assertTrue(panel.openDevice());
        panel.startSign("0002", 0, first);
        Sign second = new Sign();
        panel.startSign("0003", 0, second);
        // The refusal is already in the list without idle(): the first session still waits, so the
        // second gets EM_ERROR.
        assertEquals("fail " + SignPanel.EM_ERROR, second.calls.get(0));
        panel.stopSign();
        // stopSign ends the pending session, so the pad has nobody to sign for.
        assertFalse("stopped: nobody waits", service.signPad().sign("PAD2", monoBmp()));

        // With the service dead a start fails with EM_ERROR rather than EM_ERRHANDLE, seen as the
        // second entry after the earlier refusal.
        service.die();
        panel.startSign("0004", 0, second);
        assertEquals("fail " + SignPanel.EM_ERROR, second.calls.get(1));
        startService();
        assertTrue(panel.openDevice());
        panel.startSign("0005", 0, second);
        assertTrue("a failed request leaves no sign pending", service.signPad().sign("PAD2", monoBmp()));
    }

    @Test
    public void signatureImagesCompressAndBecomePrinterData() {
        SignPanel panel = SignPanel.getInstance(PKG, PAD);
        byte[] bmp = monoBmp();
        BytesBuffer packed = new BytesBuffer();
        IntegerBuffer type = new IntegerBuffer();
        // Compressing a BMP reports DATA_TYPE_BMP, and decompression must be given that same type
        // to restore identical bytes.
        assertTrue(panel.jbigCompression(bmp, packed, type));
        assertEquals(SignPanel.DATA_TYPE_BMP, type.getData());
        BytesBuffer unpacked = new BytesBuffer();
        assertTrue(panel.jbigDecompression(packed.getData(), SignPanel.DATA_TYPE_BMP, unpacked));
        assertArrayEquals(bmp, unpacked.getData());
        assertFalse("not PBM data", panel.jbigDecompression(packed.getData(), SignPanel.DATA_TYPE_PBM, unpacked));

        BytesBuffer print = new BytesBuffer();
        assertTrue(panel.transBitmapToPrinter(bmp, print));
        byte[] raster = print.getData();
        // The 3 and 10 match the image: 20 pixels per row round up to 3 bytes, and there are 10
        // rows.
        assertArrayEquals(new byte[]{0x1D, 0x76, 0x30, 0, 3, 0, 10, 0}, java.util.Arrays.copyOf(raster, 8));
        // 0xF0 sets the top four bits of the first row byte for the four black columns; the 16
        // white columns give the two zero bytes.
        assertArrayEquals(new byte[]{(byte) 0xF0, 0, 0}, java.util.Arrays.copyOfRange(raster, 8, 11));
        // 8 header bytes plus 3 bytes for each of 10 rows gives 38.
        assertEquals(8 + 3 * 10, raster.length);
    }

    @Test(expected = IllegalArgumentException.class)
    public void decompressionTakesOnlyBmpOrPbm() {
        // A type of 2 throws IllegalArgumentException, unlike the PBM case above, which only
        // returns false.
        SignPanel.getInstance(PKG, PAD).jbigDecompression(new byte[]{1}, 2, new BytesBuffer());
    }
}
