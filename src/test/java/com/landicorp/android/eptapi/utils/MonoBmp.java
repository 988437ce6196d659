/*
 * Decodes just enough of an uncompressed 1-bit BMP to check pictures in the tests. The constructor
 * takes the pixel-data offset, width and height from the little-endian header fields at bytes 10,
 * 18 and 22. isBlack uses them to find one bit, and pixels expands every bit into ARGB for ZXing.
 */
package com.landicorp.android.eptapi.utils;

/**
 * Reads a 1-bit BMP file for the tests: its size and whether each pixel is black.
 */
final class MonoBmp {
    final int width;
    final int height;
    private final byte[] data;
    private final int offset;
    private final int stride;

    MonoBmp(byte[] bmp) {
        data = bmp;
        offset = readInt(10);
        width = readInt(18);
        height = readInt(22);
        // Rows are padded to a multiple of 4 bytes: 37 pixels need 5 bytes, and (37 + 31) / 32 * 4
        // rounds that to 8.
        stride = (width + 31) / 32 * 4;
    }

    /** Palette entry 1 is black; rows are stored bottom-up. */
    boolean isBlack(int x, int y) {
        // height - 1 - y turns a top-down y into the stored bottom-up row; x / 8 picks the byte
        // and 7 - x % 8 the bit, most significant first, so x = 9 is bit 6 of byte 1.
        int b = data[offset + (height - 1 - y) * stride + x / 8];
        return (b >> (7 - x % 8) & 1) == 1;
    }

    /** As ARGB pixels, for a barcode reader. */
    int[] pixels() {
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                argb[y * width + x] = isBlack(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        return argb;
    }

    private int readInt(int at) {
        return (data[at] & 0xFF) | (data[at + 1] & 0xFF) << 8 | (data[at + 2] & 0xFF) << 16 | (data[at + 3] & 0xFF) << 24;
    }
}
