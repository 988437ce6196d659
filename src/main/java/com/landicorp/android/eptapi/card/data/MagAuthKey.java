package com.landicorp.android.eptapi.card.data;

import com.landicorp.android.eptapi.utils.CStruct;

/**
 * 磁条卡认证密钥：终端中用于认证的密钥索引
 */
public class MagAuthKey extends CStruct {

    private int keyIndex;

    /**
     * @param keyIndex 终端密钥的索引
     */
    public MagAuthKey(int keyIndex) {
        this.keyIndex = keyIndex;
    }

    @Override
    protected String[] getDeclaredMemberNames() {
        return new String[]{"keyIndex"};
    }
}
