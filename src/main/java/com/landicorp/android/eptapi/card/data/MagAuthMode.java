/*
 * Holds the parameters for authenticating magnetic stripe card data: a mode, a padding flag and
 * padding bytes, exposed to CStruct through getDeclaredMemberNames in the order mode, padding,
 * paddingData. The first two constructors leave padding data as an empty array, and the
 * one-argument constructor sets padding to 0.
 */
package com.landicorp.android.eptapi.card.data;

import com.landicorp.android.eptapi.utils.CStruct;

/**
 * 磁条卡数据认证参数类
 */
public class MagAuthMode extends CStruct {

    private int mode;
    private int padding;
    private byte[] paddingData = new byte[0];

    public MagAuthMode(int mode) {
        this.mode = mode;
        this.padding = 0;
    }

    /**
     * @param mode    加密模式
     * @param padding 加密填充标志位,填充模式，0数据加密、数据填充；1RFU
     */
    public MagAuthMode(int mode, int padding) {
        this.mode = mode;
        this.padding = padding;
    }

    /**
     * 构造函数
     *
     * @param mode        加密模式
     * @param padding     加密填充标志位,填充模式，0数据加密、数据填充；1RFU
     * @param paddingData 填充数据
     */
    public MagAuthMode(int mode, int padding, byte[] paddingData) {
        this.mode = mode;
        this.padding = padding;
        this.paddingData = paddingData;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getPadding() {
        return padding;
    }

    public void setPadding(int padding) {
        this.padding = padding;
    }

    public byte[] getPaddingData() {
        return paddingData;
    }

    /**
     * A null argument is ignored and the current array is kept; a non-null array is stored by
     * reference, not copied.
     */
    public void setPaddingData(byte[] paddingData) {
        if (paddingData != null) {
            this.paddingData = paddingData;
        }
    }

    @Override
    protected String[] getDeclaredMemberNames() {
        return new String[]{"mode", "padding", "paddingData"};
    }

}
