/*
 * Encodes text as a one-dimensional barcode with zxing and renders it as a 1-bit BMP. encode
 * yields one row of modules with no margin, and toBmp centres the bars in an image of the asked
 * size and converts it through ImageTransformer. The create methods choose that size and put the
 * bytes in a buffer or a file. Every failure returns -1 and leaves the buffer untouched.
 */
package com.landicorp.android.eptapi.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

/**
 * Encodes one-dimensional barcodes for {@link OdCode} into 1-bit BMP images: black bars of
 * codeWidth pixels a module, centred on a white image of the expected size.
 */
class IODCode {
    private static final int ERROR = -1;
    private static final int DEFAULT_CODE_WIDTH = 2;
    private static final int DEFAULT_HEIGHT = 100;
    /** Quiet zone on each side, in modules, when the width is not given. */
    private static final int QUIET_MODULES = 10;

    int create1DCode(String data, int ecType, BytesBuffer buffer) {
        BitMatrix modules = encode(data, ecType);
        if (modules == null) {
            return ERROR;
        }
        // The quiet zone is added here, not by zxing: a 67-module code gets (67 + 20) * 2 = 174
        // pixels across and 100 down.
        int width = (modules.getWidth() + 2 * QUIET_MODULES) * DEFAULT_CODE_WIDTH;
        return toBmp(modules, DEFAULT_CODE_WIDTH, width, DEFAULT_HEIGHT, buffer);
    }

    int create1DCodeWithExpectedWHBuff(BytesBuffer buffer, int ecType, int codeWidth,
                                       int expectedWidth, int expectedHeight, String data) {
        BitMatrix modules = encode(data, ecType);
        if (modules == null) {
            return ERROR;
        }
        return toBmp(modules, codeWidth, expectedWidth, expectedHeight, buffer);
    }

    int create1DCodeWithExpectedWHFile(String imagePath, int ecType, int codeWidth,
                                       int expectedWidth, int expectedHeight, String data) {
        BytesBuffer buffer = new BytesBuffer();
        int ret = create1DCodeWithExpectedWHBuff(buffer, ecType, codeWidth, expectedWidth, expectedHeight, data);
        // A failed encode creates no file and passes its code through unchanged.
        if (ret != OdCode.ENCODE_SUCCESS) {
            return ret;
        }
        try (FileOutputStream out = new FileOutputStream(imagePath)) {
            out.write(buffer.getData());
            return OdCode.ENCODE_SUCCESS;
        } catch (IOException e) {
            return ERROR;
        }
    }

    /**
     * One row of modules, true for a bar; null when the data can't be encoded in that type.
     */
    private static BitMatrix encode(String data, int ecType) {
        if (data == null || data.isEmpty()) {
            return null;
        }
        Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        // A zero margin makes the matrix hold only the bars, so toBmp's centring alone decides the
        // white space.
        hints.put(EncodeHintType.MARGIN, 0);
        if (ecType == OdCode.ECTYPE_UCC_EAN128) {
            // FNC1 first: zxing's Code128 writer takes this character as FNC1
            data = '\u00f1' + data;
        }
        try {
            // Width 0 and height 1 ask for the smallest matrix: one row with one column per
            // module.
            return new MultiFormatWriter().encode(data, format(ecType), 0, 1, hints);
        } catch (WriterException e) {
            // Content the format rejects ends here as null, so every create method returns -1 for
            // it.
            return null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static BarcodeFormat format(int ecType) {
        switch (ecType) {
            case OdCode.ECTYPE_CODE39:
                return BarcodeFormat.CODE_39;
            case OdCode.ECTYPE_CODE128:
            case OdCode.ECTYPE_UCC_EAN128:
                return BarcodeFormat.CODE_128;
            case OdCode.ECTYPE_EAN13:
                return BarcodeFormat.EAN_13;
            case OdCode.ECTYPE_EAN8:
                return BarcodeFormat.EAN_8;
            case OdCode.ECTYPE_UPC_A:
                return BarcodeFormat.UPC_A;
            case OdCode.ECTYPE_UPC_E:
                return BarcodeFormat.UPC_E;
            case OdCode.ECTYPE_INTER_LEAVED25:
                return BarcodeFormat.ITF;
            case OdCode.ECTYPE_CODABAR:
                return BarcodeFormat.CODABAR;
            default:
                // Any ecType not listed above is encoded as Code 93.
                return BarcodeFormat.CODE_93;
        }
    }

    /**
     * Fails when the bars at codeWidth pixels a module do not fit in width.
     */
    private static int toBmp(BitMatrix modules, int codeWidth, int width, int height, BytesBuffer buffer) {
        int barsWidth = modules.getWidth() * codeWidth;
        if (barsWidth > width) {
            return ERROR;
        }
        // Integer halving puts an odd spare pixel on the right: 100 pixels of bars in a width of
        // 105 leave 2 white on the left and 3 on the right.
        int left = (width - barsWidth) / 2;
        int[] pixels = new int[width * height];
        for (int x = 0; x < width; x++) {
            int module = (x - left) / codeWidth;
            // The range test comes first so modules.get runs only inside the bars; in the margins
            // the computed module index would be out of range or point at the wrong module.
            boolean bar = x >= left && x < left + barsWidth && modules.get(module, 0);
            int color = bar ? Color.BLACK : Color.WHITE;
            // Each column is one colour from top to bottom, because a one-dimensional code varies
            // only across.
            for (int y = 0; y < height; y++) {
                pixels[y * width + x] = color;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream bmp = ImageTransformer.convert1BitBmp(bitmap);
        if (bmp == null) {
            return ERROR;
        }
        buffer.setData(bmp.toByteArray());
        return OdCode.ENCODE_SUCCESS;
    }
}
