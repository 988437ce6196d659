package com.landicorp.android.eptapi.utils;

import android.text.TextUtils;

/**
 * One-dimensional barcode holding its data and a default format. Encoding is delegated to IODCode,
 * with every argument checked first so invalid values throw here instead.
 */
public class OdCode {
	/**
	 * Encoder return codes are compared against this; any other value is reported as false.
	 */
	static final int ENCODE_SUCCESS = 0;// Barcode encoding success.

	/**
	 * Code39 codec type.
	 */
    public static final int ECTYPE_CODE39 	= 0;
	/**
	 * Code128 codec type.
	 */
	public static final int ECTYPE_CODE128 	= 1;
	/**
	 * UCC/EAN-128 codec type.
	 */
	public static final int ECTYPE_UCC_EAN128 = 2;
    /**
     * EAN13 codec type.
     */
    public static final int ECTYPE_EAN13 	= 3;
    /**
     * EAN8 codec type.
     */
    public static final int ECTYPE_EAN8 	= 4;
    /**
     * UPC-A code type.
     */
    public static final int ECTYPE_UPC_A 	= 5;
    /**
     * UPC-E code type.
     */
    public static final int ECTYPE_UPC_E 	= 6;
    /**
     * Interleaved 2 of 5 code type(ITF 25).
     */
    public static final int ECTYPE_INTER_LEAVED25 = 7;
    /**
     * CODABAR code type.
     */
    public static final int ECTYPE_CODABAR 	= 8;
	/**
	 * ECTYPE_CODE93
	 */
	public static final int ECTYPE_CODE93 	= 9;
    
	private IODCode idCode;
	private String codeData;
	private int ecType;
	/**
	 * <p>Constructor of one-dimensional barcode,
	 * use the default CODABAR barcode format。<p>
	 * 
	 * @param data Barcode Contents.
	 */
    public OdCode(String data) {
    	// CODABAR is the default format.
    	this(ECTYPE_CODABAR, data);
    }
    
    /**
     * <p>Constructor of one-dimensional barcode。<p>
     * 
     * @param ecType Barcode format，
     * range：{@link #ECTYPE_CODE39} - {@link #ECTYPE_CODE93}。
     * @param data Barcode Contents
     */
    public OdCode(int ecType, String data) {
    	// An invalid type throws before any field is set. data is stored as given; null or empty
    	// is not checked here.
    	checkEncodeType(ecType);
    	
    	this.ecType = ecType;
    	this.codeData = data;
    	// Each instance gets its own encoder.
    	this.idCode = create1DCode();
    }
    
    private IODCode create1DCode() {
    	return new IODCode();
    }

	/**
	 * <p>Encoding the one-dimensional bar code as a bitmap array, 
	 * using the built-in objects 1D data object and barcode type.</P>
	 * @param buffer A bitmap data buffer。
	 * @return true：success；false：failure。
	 */
    public boolean covertToBmpData(BytesBuffer buffer) {
    	// Uses the type fixed at construction.
    	return covertToBmpData(ecType, buffer);
    }

	/**
	 * <p>Encoding the one-dimensional bar code as a bitmap array, 
	 * using the built-in objects 1D data object, you can specify the barcode format.</P>
	 *
	 * @param ecType Barcode format，
	 * range：{@link #ECTYPE_CODE39} - {@link #ECTYPE_CODE93}。
	 * @param buffer A bitmap data buffer。
	 * @return true：success；false：failure。
	 */
    public boolean covertToBmpData(int ecType, BytesBuffer buffer) {
    	// The type passed here applies to this call only; the stored ecType is unchanged.
    	checkEncodeType(ecType);
    	checkNotNull(buffer);
    	
    	return idCode.create1DCode(codeData, ecType, buffer) == ENCODE_SUCCESS;
    }

	/**
	 * <p>Encoding the one-dimensional bar code into a bitmap array, 
	 * using built-in objects 1D data object and 
	 * barcode format, the specified width of the one-dimensional bar code, 
	 * the specified picture height and width.</P>
	 *
	 * @param codeWidth One-dimensional bar code width. Between 1 and 8.
	 * @param expectedWidth Picture Width。
	 * @param expectedHeight Pictures high。
	 * @param buffer A bitmap data buffer。
	 * @return true：success；false：failure。
	 */
    public boolean covertToBmpData(int codeWidth, int expectedWidth, int expectedHeight, BytesBuffer buffer) {
    	return covertToBmpData(ecType, codeWidth, expectedWidth, expectedHeight, buffer);
    }

	/**
	 * <p>Encoding one-dimensional bar code into a bitmap binary array, using a built-in 1D data object, with specified barcode format, 
	 * specified one-dimensional bar code width, specified picture height</P>
	 *
	 * @param ecType Barcode format，
	 * range：{@link #ECTYPE_CODE39} - {@link #ECTYPE_CODE93}。
	 * @param codeWidth One-dimensional bar code width. Between 1 and 8.
	 * @param expectedWidth Picture Width。
	 * @param expectedHeight Pictures high。
	 * @param buffer A bitmap data buffer。
	 * @return true：success；false：failure。
	 */
    public boolean covertToBmpData(int ecType, int codeWidth, int expectedWidth, int expectedHeight, BytesBuffer buffer) {
    	checkEncodeType(ecType);
    	checkNotNull(buffer);
    	// Checked before encoding, so a bad size never reaches the encoder.
    	checkImageFactor(codeWidth, expectedWidth, expectedHeight);
    	
    	return idCode.create1DCodeWithExpectedWHBuff(buffer, ecType, codeWidth, expectedWidth, expectedHeight, codeData) == ENCODE_SUCCESS;    	
    }

	/**
	 * <p>字符串信息编码为一维条码并输出到指定的 BMP文件。使用对象一维数据对象，
	 * 利用内置一维码类型并指定了 一维码宽度，图像高度，图像宽度。</p>
	 * @param imagePath 生成的BMP文件路径。
	 * @param codeWidth One-dimensional bar code width. Between 1 and 8.
	 * @param expectedWidth 指定生成的一维码图像宽度。
	 * @param expectedHeight Pictures high。
	 * @return true：success；false：failure。
	 */
    public boolean covertToBmpFile(String imagePath, int codeWidth, int expectedWidth, int expectedHeight) {
    	return covertToBmpFile(ecType, imagePath, codeWidth, expectedWidth, expectedHeight);
    }
	/**
	 * <p>String information is encoded as a one-dimensional bar code and output to the specified BMP file.
	 * Use One-dimensional data objects,
	 * specify barcode formats using built-in 1D data objects, specify 1D barcode width, picture height.</p>
	 *
	 * @param ecType Barcode format，
	 * range：{@link #ECTYPE_CODE39} - {@link #ECTYPE_CODE93}。
	 * @param imagePath 生成的BMP文件路径。
	 * @param codeWidth One-dimensional bar code width. Between 1 and 8.
	 * @param expectedWidth 指定生成的一维码图像宽度。
	 * @param expectedHeight Pictures high。
	 * @return true：success；false：failure。
	 */

    public boolean covertToBmpFile(int ecType, String imagePath, int codeWidth, int expectedWidth, int expectedHeight) {
    	checkEncodeType(ecType);
    	// A null or empty path throws IllegalArgumentException; the path is not otherwise
    	// validated.
    	checkFilePath(imagePath);
    	checkImageFactor(codeWidth, expectedWidth, expectedHeight);

    	return idCode.create1DCodeWithExpectedWHFile(imagePath, ecType, codeWidth, expectedWidth, expectedHeight, codeData) == ENCODE_SUCCESS;    	
    }

    // check arguments
    //*******************************************************************************//
    private static void checkEncodeType(int ecType) {
    	// Relies on the type constants being contiguous from CODE39 (0) to CODE93 (9). A new type
    	// outside that range must widen this check.
    	if (ecType < ECTYPE_CODE39 || ecType > ECTYPE_CODE93) {
        	throw new IllegalArgumentException("ecType is not valid!");
    	}
    }
    
    private static void checkImageFactor(int codeWidth, int expectedWidth, int expectedHeight) {
    	// Code width is limited to 1..8, while width and height only need to be positive, with no
    	// upper bound here.
    	if (codeWidth <= 0 || codeWidth > 8) {
        	throw new IllegalArgumentException("codeWidth must between 1 ~ 8.");
    	}
    	if (expectedWidth <= 0) {
    		throw new IllegalArgumentException("expectedWidth must be grater than 0.");
    	}
    	if (expectedHeight <= 0) {
    		throw new IllegalArgumentException("expectedHeight must be grater than 0.");
    	}
    }
    
    private static void checkFilePath(String filePath) {
    	if (TextUtils.isEmpty(filePath)) {
    		throw new IllegalArgumentException("file patch can't be empty!");
    	}
    }
    
    private static void checkNotNull(BytesBuffer buffer) {
    	if (buffer == null) {
    		// A null buffer throws NullPointerException, unlike the other checks, which throw
    		// IllegalArgumentException.
    		throw new NullPointerException("buffer can't be null!");
    	}
    }
}
