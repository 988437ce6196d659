package com.landicorp.android.eptapi.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/**
 * BMP file helpers for {@link ImageTransformer}.
 */
class BmpUtil {
    private BmpUtil() {
    }

    /**
     * Turns a BMP file of any depth that BitmapFactory decodes into a 1-bit one through
     * {@link ImageTransformer#convert1BitBmp(Bitmap)}.
     *
     * @return 0 on success, -1 when the data can't be decoded
     */
    static int binarizeBmpFile(byte[] bmp, BytesBuffer out) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(bmp, 0, bmp.length);
        if (bitmap == null) {
            return -1;
        }
        ByteArrayOutputStream mono = ImageTransformer.convert1BitBmp(bitmap);
        if (mono == null) {
            return -1;
        }
        out.setData(mono.toByteArray());
        return 0;
    }
}
