package com.landicorp.android.eptapi.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.landicorp.android.eptapi.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Converts image bytes or a Bitmap into BMP data: either 32-bit headers around converted pixels,
 * or a 1-bit BMP with a two-entry palette. All multi-byte header fields are little-endian, as BMP
 * requires.
 */
public class ImageTransformer {
	static final Logger logger = Logger.getLogger(ImageTransformer.class); 
    // bmp位图文件头类型
    static final byte MARK_B = 0x42; // B
    static final byte MARK_M = 0x4D; // M

    // bmp位图文件头BITMAPFILEHEADER长度
    static final int BMP_FILE_HEADER_SIZE = 14;
    // bmp位图信息头BITMAPINFOHEADER长度
    static final int BMP_INFO_HEADER_SIZE = 40;
    /**
     * 54 bytes in all. Pixel data in the files built here starts right after this, or after the
     * 8-byte palette in the mono path.
     */
    static final int BMP_HEAD_SIZE = BMP_FILE_HEADER_SIZE + BMP_INFO_HEADER_SIZE;
    
    private ImageTransformer() {}

	/**
	 * Determine whether it is a BMP image file.  
	 */
	public static boolean isBmpFile(byte[] imageData) {
		// The 14-byte file header must be present so offsets 6 to 9 can be read. Null or shorter
		// input is simply not a BMP.
		if(imageData == null || imageData.length < BMP_FILE_HEADER_SIZE)
			return false;

		int reserved1 = getShort(imageData, 6);
		int reserved2 = getShort(imageData, 8);

		// A BMP must start with "BM" and both reserved words must be 0. Any other leading bytes
		// send the data to BitmapFactory instead.
		return imageData[0] == MARK_B && imageData[1] == MARK_M && reserved1 == 0 && reserved2 == 0;
	}

	/** 
	 * Determine whether it is a single-color bitmap file (black and white bitmap) ．
	 */
    public static boolean isMonoBmpFile(byte[] imageData) {
		if(!isBmpFile(imageData))
			return false;

		return getBmpFileBitCount(imageData) == 1;
    }

    /**
     * Returns the info header's bit count at file offset 28, or 0 when the data is too short to
     * hold both headers.
     */
    private static int getBmpFileBitCount(byte[] imageData) {
		if(imageData == null || imageData.length < BMP_HEAD_SIZE)
			return 0;

		int offset = BMP_FILE_HEADER_SIZE + 14;

		return getShort(imageData, offset);
    }

    /**
     * Reads an unsigned 16-bit little-endian value, so the caller must keep offset + 1 in range.
     * Example: bytes 0x01, 0x00 give 1.
     */
    private static int getShort(byte[]data, int offset) {
		return (data[offset + 1] & 0xFF) << 8 |
			   (data[offset] & 0xFF);
    }
	
	/**                   
	 * Will imageData into 1bit / pixel bmp format. 
	 */
	public static ByteArrayOutputStream convert1BitBmp(byte[] imageData) {
		if(imageData == null)
			throw new NullPointerException("imageData is null!");

		// A 1-bit BMP is passed through untouched, with no decoding or re-thresholding.
		if(isMonoBmpFile(imageData)) {
			logger.debug("/// convert1BitBmp | It is a mono bitmap file!");
			return toByteArrayOutputStream(imageData);
		}

		byte[] bmpData = transformToBmpFile(imageData);
		if(bmpData == null) {
			logger.error("/// convert1BitBmp | transform to bmp file failed!");
			return null;
		}

		BytesBuffer outBmp = new BytesBuffer();
		// A non-zero result from the binarizer means failure. Null is returned, as for a decode
		// failure, so callers must check for null rather than catch.
		int iRet = BmpUtil.binarizeBmpFile(bmpData, outBmp);
		if(iRet != 0) {
			logger.error("/// convert1BitBmp | binarize bmp file failed!");
			return null;
		}

		return toByteArrayOutputStream(outBmp.getData());
	}

    private static ByteArrayOutputStream toByteArrayOutputStream(byte[] data) {
		if(data == null)
			throw new NullPointerException("data is null");

    	ByteArrayOutputStream baos =new  ByteArrayOutputStream(data.length);
		baos.write(data, 0, data.length);

		return baos;
	}

	public static byte []transformToBmpFile(byte[] imageData) {
		if(imageData == null)
			return null;

		// An existing BMP is returned as the same array, not a copy, so the caller's input and the
		// result are one object.
		if(isBmpFile(imageData))
			return imageData;

		// 位图宽高 高度从底向上。图像数据采用偏移4字节对齐方式
        Bitmap bitmap;

        // Data BitmapFactory can't decode yields null, and that null reaches the caller.
        bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
        if (bitmap == null) {
			logger.error("/// transformToBmpFile | Image data could not be decoded!!!");
            return null;
        }

        int nBmpWidth = bitmap.getWidth();
        int nBmpHeight = bitmap.getHeight();


        int []pixels = new int[nBmpWidth * nBmpHeight];
        bitmap.getPixels(pixels, 0, nBmpWidth, 0, 0, nBmpWidth, nBmpHeight);
        byte []rgb = createBmpRGB(pixels, nBmpWidth, nBmpHeight);//图像数据RBG的方式，其他信息抽取出
        int rgbSize = rgb.length;

		// Both headers are built from the final pixel byte count and the decoded dimensions, so
		// bfSize matches the array assembled below.
		byte []fileHeader = createBmpImageHeader(rgbSize);
		byte []infoHeader = createBmpImageInfosHeader(nBmpWidth, nBmpHeight);

		byte[] bmpFile = new byte[BMP_HEAD_SIZE + rgbSize];
		System.arraycopy(fileHeader, 0, bmpFile, 0, fileHeader.length);
		System.arraycopy(infoHeader, 0, bmpFile, BMP_FILE_HEADER_SIZE, infoHeader.length);
		System.arraycopy(rgb, 0, bmpFile, BMP_HEAD_SIZE, rgbSize);

        return bmpFile;
    }

    private static byte[] createBmpImageHeader(int rgbLength) {
		// bmp头
		byte[] fileHeader = new byte[BMP_FILE_HEADER_SIZE];
		int size = BMP_HEAD_SIZE + rgbLength;
		int offset = 0;

		fileHeader[offset++] = MARK_B; // 'B' // bfType
		fileHeader[offset++] = MARK_M; // 'M' // bfType
		fileHeader[offset++] = (byte) (size >> 0); // bfSize
		fileHeader[offset++] = (byte)(size >> 8); // bfSize
		fileHeader[offset++] = (byte)(size >> 16); // bfSize
		fileHeader[offset++] = (byte)(size >> 24); // bfSize
		fileHeader[offset++] = 0; // bfReserved1
		fileHeader[offset++] = 0; // bfReserved1
		fileHeader[offset++] = 0; // bfReserved2
		fileHeader[offset++] = 0; // bfReserved2
		// 54 fits in one byte, so only the low byte is non-zero.
		fileHeader[offset++] = BMP_HEAD_SIZE; // bfOffBits
		fileHeader[offset++] = 0; // bfOffBits
		fileHeader[offset++] = 0; // bfOffBits
		fileHeader[offset++] = 0; // bfOffBits

		return fileHeader;
    }


    private static byte[] createBmpImageInfosHeader (int width,int height){
		//位图信息头
		byte[] infoHeader = new byte[BMP_INFO_HEADER_SIZE];
		int offset = 0;

		infoHeader[offset++] = BMP_INFO_HEADER_SIZE; // biSize
		infoHeader[offset++] = 0; // biSize
		infoHeader[offset++] = 0; // biSize
		infoHeader[offset++] = 0; // biSize
		infoHeader[offset++] = (byte)(width >> 0); // biWidth
		infoHeader[offset++] = (byte)(width >> 8); // biWidth
		infoHeader[offset++] = (byte)(width >> 16); // biWidth
		infoHeader[offset++] = (byte)(width >> 24); // biWidth
		// A positive height marks bottom-up row order in BMP.
		infoHeader[offset++] = (byte)(height >> 0); // biHeight
		infoHeader[offset++] = (byte)(height >> 8); // biHeight
		infoHeader[offset++] = (byte)(height >> 16); // biHeight
		infoHeader[offset++] = (byte)(height >> 24); // biHeight
		infoHeader[offset++] = 1; // biPlanes
		infoHeader[offset++] = 0; // biPlanes
		infoHeader[offset++] = 32; // biBitCount
		infoHeader[offset++] = 0; // biBitCount
		infoHeader[offset++] = 0; // biCompression
		infoHeader[offset++] = 0; // biCompression
		infoHeader[offset++] = 0; // biCompression
		infoHeader[offset++] = 0; // biCompression
		// 0 is allowed for uncompressed data; readers derive the size from width, height and bit
		// count.
		infoHeader[offset++] = (byte) 0; // biSizeImage
		infoHeader[offset++] = (byte) 0; // biSizeImage
		infoHeader[offset++] = (byte) 0; // biSizeImage
		infoHeader[offset++] = (byte) 0; // biSizeImage
		infoHeader[offset++] = (byte) 0xE0;  // biXPelsPerMeter
		infoHeader[offset++] = (byte) 0x01;  // biXPelsPerMeter
		infoHeader[offset++] = (byte) 0;     // biXPelsPerMeter
		infoHeader[offset++] = (byte) 0;     // biXPelsPerMeter
		infoHeader[offset++] = (byte) 0x02;  // biYPelsPerMeter
		infoHeader[offset++] = (byte) 0x03;  // biYPelsPerMeter
		infoHeader[offset++] = (byte) 0;     // biYPelsPerMeter
		infoHeader[offset++] = (byte) 0;     // biYPelsPerMeter
		infoHeader[offset++] = 0; // biClrUsed
		infoHeader[offset++] = 0; // biClrUsed
		infoHeader[offset++] = 0; // biClrUsed
		infoHeader[offset++] = 0; // biClrUsed
		infoHeader[offset++] = 0; // biClrImportant
		infoHeader[offset++] = 0; // biClrImportant
		infoHeader[offset++] = 0; // biClrImportant
		infoHeader[offset++] = 0; // biClrImportant

		return infoHeader;
    }

    private static byte[] createBmpRGB(int[] pixels, int width, int height){
        byte[] buffer =new byte[width*height*4];
        int offset = 0;

        for (int row = height - 1; row >= 0; row--) {
            for (int col = 0; col < width; col++) {
                int index = row * width + col;
                buffer[offset++]=(byte)(pixels[index]>>0);
                buffer[offset++]=(byte)(pixels[index]>>8);
                buffer[offset++]=(byte)(pixels[index]>>16);
                buffer[offset++]=(byte)(Color.alpha(255));
            }
        }
        return buffer;
    }


	/**
	 * Builds a 1-bit BMP directly from the Bitmap using an Otsu threshold over its gray values. A
	 * null bitmap throws IllegalArgumentException; null is returned only on IOException.
	 */
	public static ByteArrayOutputStream convert1BitBmp(Bitmap bitmap) {
		if (bitmap == null)
			throw new IllegalArgumentException();

		/**
		 * Bitmap parameters Definition
		 */
		// Bitmap file header
		int bfType = 0x4d42; // Bitmap file structure type
		long bfSize = 0; // File size
		int bfReserved1 = 0; // Reserved, must be set to 0
		int bfReserved2 = 0; // Reserved, must be set to 0
		long bfOffBits = 54 /* 14 + 40 */ + 4 * 2; // Data start

		// Bitmap information header
		long biSize = 40; // Information header size
		long biWidth = 0; // Picture width
		long biHeight = 0; // Picture height
		int biPlanes = 1; // Image carrying plane, usually 1
		int biBitCount = 1; // Number of image bits per pixel 1 (mono), 4 (gray), 8 (256 color), 16 (RGB565), 24 (RGB), 32 (RGBA)
		long biCompression = 0; // Bitmap compression type, must be 0 (non-compressed)
		long biSizeImage = 0; // Image size, adjusted bitmap (0, 1, 2, 3 bytes) mandatory 4 times
		long biXpelsPerMeter = 0; // The horizontal resolution in pixels per meter
		long biYPelsPerMeter = 0; // Vertical resolution in pixels per meter
		long biClrUsed = 0; // The image actually used by the number of colors in the palette
		long biClrImportant = 2; // the number of colors already important

		int nBmpWidth = bitmap.getWidth();
		int nBmpHeight = bitmap.getHeight();
		/**
		 * In bmp, the wid is 4byte aligned, so calculate the data area size (the size of the header is not included below)
		 */
		int wid = nBmpWidth % 32;
		if (wid > 0) { // is not a multiple of 32
			wid = (32 - nBmpWidth % 32);
		}
		wid += nBmpWidth;
		// 1 BIT / pixel
		int bufferSize = (nBmpHeight * wid) / 8;

		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();

			// bitmap file header
			bfSize = 62 + bufferSize; // File size
			writeWord(os, bfType);
			writeDword(os, bfSize);
			writeWord(os, bfReserved1);
			writeWord(os, bfReserved2);
			writeDword(os, bfOffBits);

			// Bitmap information header
			biSize = 40; // Information header size
			biWidth = nBmpWidth; // Picture width
			biHeight = nBmpHeight; // Picture height
			biPlanes = 1; // Image carrying plane, usually 1
			biBitCount = 1; // Number of image bits per pixel 1 (mono), 4 (gray), 8 (256 color), 16 (RGB565), 24 (RGB), 32 (RGBA)
			biCompression = 0; // Bitmap compression type, must be 0 (non-compressed)
			biSizeImage = bufferSize; // Image size, adjusted bitmap (0, 1, 2, 3 bytes) mandatory 4 times
			biXpelsPerMeter = 0; // The horizontal resolution in pixels per meter
			biYPelsPerMeter = 0; // Vertical resolution in pixels per meter
			biClrUsed = 0; // The image actually used by the number of colors in the palette
			biClrImportant = 2; // the number of colors already important

			writeDword(os, biSize);
			writeLong(os, biWidth);
			writeLong(os, biHeight);
			writeWord(os, biPlanes);
			writeWord(os, biBitCount);
			writeDword(os, biCompression);
			writeDword(os, biSizeImage);
			writeLong(os, biXpelsPerMeter);
			writeLong(os, biYPelsPerMeter);
			writeDword(os, biClrUsed);
			writeDword(os, biClrImportant);

			// bitmap palette
			byte rgbBlue0 = -1;
			byte rgbGreen0 = -1;
			byte rgbRed0 = -1;
			byte rgbReserved0 = 0;
			byte rgbBlue1 = 0;
			byte rgbGreen1 = 0;
			byte rgbRed1 = 0;
			byte rgbReserved1 = 0;
			writeByte(os, rgbBlue0);
			writeByte(os, rgbGreen0);
			writeByte(os, rgbRed0);
			writeByte(os, rgbReserved0);
			writeByte(os, rgbBlue1);
			writeByte(os, rgbGreen1);
			writeByte(os, rgbRed1);
			writeByte(os, rgbReserved1);

			// Bitmap image data
			int[][] pixels = new int[nBmpWidth][nBmpHeight];
			int threshold = getThreshold(bitmap, nBmpWidth, nBmpHeight, pixels);
			byte[] bmpData = new byte[bufferSize];
			for (int r = 0; r < nBmpHeight; r++) {
				// Packs 8 pixels per byte, leftmost pixel in the high bit. Columns past the width
				// read as 1 and land in row padding beyond biWidth.
				for (int c = 0; c < nBmpWidth;) {
					int color0 = getPixel(pixels, c++, r, threshold, nBmpWidth, nBmpHeight);
					int color1 = getPixel(pixels, c++, r, threshold, nBmpWidth, nBmpHeight);
					int color2 = getPixel(pixels, c++, r, threshold, nBmpWidth, nBmpHeight);
					int color3 = getPixel(pixels, c++, r, threshold, nBmpWidth, nBmpHeight);
					int color4 = getPixel(pixels, c++, r, threshold, nBmpWidth, nBmpHeight);
					int color5 = getPixel(pixels, c++, r, threshold, nBmpWidth, nBmpHeight);
					int color6 = getPixel(pixels, c++, r, threshold, nBmpWidth, nBmpHeight);
					int color7 = getPixel(pixels, c, r, threshold, nBmpWidth, nBmpHeight);
					// Rows are stored bottom-up, so source row r goes to row height - r - 1. Here
					// c is the group's eighth column, so c / 8 is still the group's byte index
					// before c moves to the next group.
					bmpData[(nBmpHeight - r - 1) * (wid / 8) + c++ / 8] = (byte) ((color0 << 7) | (color1 << 6) | (color2 << 5) | (color3 << 4) | (color4 << 3) | (color5 << 2) | (color6 << 1) | color7);
				}
			}
			os.write(bmpData);
			os.flush();

			return os;
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Coordinates outside the image yield 1.
	 */
	private static int getPixel(int pixels[][], int x, int y, int thresholde, int width, int height) {
		if (x < width && y < height) {
			int clr = pixels[x][y];// rgb
			int red = Color.red(clr);
			int green = Color.green(clr);
			int blue = Color.blue(clr);
			// Weights 38 + 75 + 15 sum to 128, so shifting by 7 keeps gray in 0..255. Example:
			// white (255,255,255) gives 255.
			int gray = (red * 0x26 + green * 0x4b + blue * 0x0f) >> 7;

			// Only gray strictly above the threshold counts as light; pixels at the threshold
			// become black.
			return gray > thresholde ? 0 : 1;
		}
		return 1;
	}

	/**
	 * Otsu's method: picks the gray level that maximises the between-class variance n1 * n2 * (m1
	 * - m2)^2. As a side effect it also copies every pixel into pixels.
	 */
	private static int getThreshold(Bitmap bmp, int bmpWidth, int bmpHeight, int pixels[][]) {
		double[] histGram = new double[256];
		for (int i = 0; i != 256; i++)
			histGram[i] = 0;

		for (int c = 0; c < bmpHeight; c++) {
			for (int wRow = 0; wRow < bmpWidth; wRow++) {
				int clr = bmp.getPixel(wRow, c);
				int red = Color.red(clr);
				int green = Color.green(clr);
				int blue = Color.blue(clr);
				int gray = (red * 0x26 + green * 0x4b + blue * 0x0f) >> 7;

				histGram[gray]++;
				pixels[wRow][c] = clr;
			}
		}

		int k = 0;// Loop variable, the pixel value that begins from 0 increases 1 each time
		double m1 = 0;// The sum of the quality of the pixel grayscale values of the target
		double m2 = 0;// Background gray value pixel quality sum
		double sum = 0;
		double csum = 0;
		/********** Traverse variable cycle k = 0 from the beginning, each until the all pixel values of the 255 traversed completed ***********/
		double fmax = 0.0;// The maximum value of the judgment parameter
		double sb = 0.0;
		int threshValue = 1;
		csum = 0;
		sum = 0;
		int n = 0, n1, n2;
		for (k = 0; k <= 255; k++) {// Calculate the gray value sum and the pixel count
			sum += k * histGram[k];
			n += histGram[k];
		}

		fmax = -1.0;
		n1 = 0;
		// k stops at 254 so both classes can be non-empty. Levels with no pixels at or below them
		// are skipped, and once every pixel is in the lower class the loop ends. A single-gray
		// image never scores, so 1 is returned.
		for (k = 0; k < 255; k++) {
			n1 = (int) (n1 + histGram[k]);
			if (n1 == 0) {
				continue;
			}
			n2 = n - n1;
			if (n2 == 0) {
				break;
			}
			csum += k * histGram[k];
			m1 = csum / n1;
			m2 = (sum - csum) / n2;
			sb = (double) n1 * n2 * (m1 - m2) * (m1 - m2);
			if (sb > fmax) {
				fmax = sb;
				threshValue = k;
			}
		}

		return threshValue;
	}

	private static void writeByte(OutputStream stream, int value) throws IOException {
		byte[] b = new byte[1];
		b[0] = (byte) (value & 0xff);
		stream.write(b);
	}

	private static void writeWord(OutputStream stream, int value) throws IOException {
		byte[] b = new byte[2];
		b[0] = (byte) (value & 0xff);
		b[1] = (byte) ((value >> 8) & 0xff);
		stream.write(b);
	}

	/**
	 * Writes the low 32 bits little-endian; higher bits of the long are dropped.
	 */
	private static void writeDword(OutputStream stream, long value) throws IOException {
		byte[] b = new byte[4];
		b[0] = (byte) (value & 0xff);
		b[1] = (byte) ((value >> 8) & 0xff);
		b[2] = (byte) ((value >> 16) & 0xff);
		b[3] = (byte) ((value >> 24) & 0xff);
		stream.write(b);
	}

	/**
	 * Same byte layout as writeDword, used here for the signed 32-bit header fields.
	 */
	private static void writeLong(OutputStream stream, long value) throws IOException {
		byte[] b = new byte[4];
		b[0] = (byte) (value & 0xff);
		b[1] = (byte) ((value >> 8) & 0xff);
		b[2] = (byte) ((value >> 16) & 0xff);
		b[3] = (byte) ((value >> 24) & 0xff);
		stream.write(b);
	}
}
