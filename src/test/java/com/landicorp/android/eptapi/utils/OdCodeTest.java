/*
 * Checks that OdCode turns text into barcode BMPs that ZXing reads back as the same text. read
 * wraps the picture from MonoBmp in a luminance source, binarizes it and decodes it with
 * MultiFormatReader, and decode keeps only the text. The tests cover Code 128, GS1-128 (confirmed
 * by its symbology identifier), EAN-13 at a chosen size, and a file written for the one-argument
 * constructor. They also check that data a type cannot hold or a picture too narrow gives false,
 * while an unknown type or a module width above 8 throws.
 */
package com.landicorp.android.eptapi.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.EnumMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class OdCodeTest {

    private static String decode(byte[] bmpData) throws Exception {
        return read(bmpData).getText();
    }

    private static Result read(byte[] bmpData) throws Exception {
        MonoBmp bmp = new MonoBmp(bmpData);
        RGBLuminanceSource source = new RGBLuminanceSource(bmp.width, bmp.height, bmp.pixels());
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        // With this hint ZXing keeps a Codabar symbol's start and stop letters in the text, so a
        // Codabar picture of "A40156B" decodes with its A and B.
        hints.put(DecodeHintType.RETURN_CODABAR_START_END, true);
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
    }

    @Test
    public void barcodeImagesDecodeBackToTheirText() throws Exception {
        BytesBuffer buffer = new BytesBuffer();
        assertTrue(new OdCode(OdCode.ECTYPE_CODE128, "POS-4711").covertToBmpData(buffer));
        assertEquals("POS-4711", decode(buffer.getData()));
        assertTrue(new OdCode(OdCode.ECTYPE_UCC_EAN128, "0106901234567892").covertToBmpData(buffer));
        Result gs1 = read(buffer.getData());
        assertEquals("0106901234567892", gs1.getText());
        // ZXing reports ]C1 for Code 128 that begins with FNC1, which is what marks GS1-128 apart
        // from plain Code 128.
        assertEquals("GS1-128", "]C1", gs1.getResultMetadata().get(ResultMetadataType.SYMBOLOGY_IDENTIFIER));

        OdCode ean = new OdCode(OdCode.ECTYPE_EAN13, "6901234567892");
        // Read here as module width, picture width and picture height; the asserts on 400 and 80
        // below bear out the last two.
        assertTrue(ean.covertToBmpData(3, 400, 80, buffer));
        MonoBmp image = new MonoBmp(buffer.getData());
        assertEquals(400, image.width);
        assertEquals(80, image.height);
        assertEquals("6901234567892", decode(buffer.getData()));

        File file = File.createTempFile("code", ".bmp");
        assertTrue(new OdCode("A40156B").covertToBmpFile(file.getPath(), 2, 300, 60));
        assertEquals("A40156B", decode(Files.readAllBytes(file.toPath())));
        file.delete();
    }

    @Test
    public void dataThatTheTypeCannotHoldFails() {
        assertFalse(new OdCode(OdCode.ECTYPE_EAN8, "ABC").covertToBmpData(new BytesBuffer()));
        // eight modules of 8 pixels do not fit in 20 pixels
        assertFalse(new OdCode(OdCode.ECTYPE_CODE39, "12345").covertToBmpData(8, 20, 40, new BytesBuffer()));
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownTypeThrows() {
        new OdCode(10, "1234");
    }

    @Test(expected = IllegalArgumentException.class)
    public void codeWidthAboveEightThrows() {
        // 9 is one past the largest allowed module width, and unlike the false returns above this
        // case must throw.
        new OdCode(OdCode.ECTYPE_CODE128, "1234").covertToBmpData(9, 400, 80, new BytesBuffer());
    }
}
