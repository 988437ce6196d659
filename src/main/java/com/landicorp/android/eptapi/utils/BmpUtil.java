package com.landicorp.android.eptapi.utils;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * BMP file helpers for {@link ImageTransformer}.
 */
class BmpUtil {
    private BmpUtil() {
    }

    /**
     * Turns an uncompressed 24 or 32 bit BMP file into a 1-bit one through
     * {@link ImageTransformer#convert1BitBmp(Bitmap)}.
     *
     * @return 0 on success, -1 when the data is not such a BMP file
     */
    static int binarizeBmpFile(byte[] bmp, BytesBuffer out) {
        if (!ImageTransformer.isBmpFile(bmp) || bmp.length < ImageTransformer.BMP_HEAD_SIZE) {
            return -1;
        }
        int dataOffset = readInt(bmp, 10);
        int width = readInt(bmp, 18);
        int height = readInt(bmp, 22);
        int bitCount = (bmp[28] & 0xFF) | (bmp[29] & 0xFF) << 8;
        int compression = readInt(bmp, 30);
        boolean bottomUp = height > 0;
        height = Math.abs(height);
        int bytesPerPixel = bitCount / 8;
        int stride = (width * bitCount + 31) / 32 * 4;
        if (width <= 0 || height == 0 || compression != 0 || (bitCount != 24 && bitCount != 32)
                || dataOffset < 0 || (long) dataOffset + (long) stride * height > bmp.length) {
            return -1;
        }
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int row = dataOffset + (bottomUp ? height - 1 - y : y) * stride;
            for (int x = 0; x < width; x++) {
                int p = row + x * bytesPerPixel;
                pixels[y * width + x] = 0xFF000000 | (bmp[p + 2] & 0xFF) << 16
                        | (bmp[p + 1] & 0xFF) << 8 | (bmp[p] & 0xFF);
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream mono = ImageTransformer.convert1BitBmp(bitmap);
        if (mono == null) {
            return -1;
        }
        out.setData(mono.toByteArray());
        return 0;
    }

    private static int readInt(byte[] data, int offset) {
        return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8
                | (data[offset + 2] & 0xFF) << 16 | (data[offset + 3] & 0xFF) << 24;
    }
}
