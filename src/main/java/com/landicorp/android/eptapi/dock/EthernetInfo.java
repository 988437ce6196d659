package com.landicorp.android.eptapi.dock;

import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.CStruct;

import java.util.Arrays;

/**
 * 网络信息封装类
 */
public class EthernetInfo extends CStruct {

    /**
     * Every string field is a fixed 40-byte buffer.
     */
    private static final int LEN = 40;

    /**
     * 1 means static and 2 means DHCP, matching CONFIG_WAN0_MODE.
     */
    int mode;
    byte[] ip = new byte[LEN];
    byte[] netmask = new byte[LEN];
    byte[] gateway = new byte[LEN];
    byte[] dns1 = new byte[LEN];
    byte[] dns2 = new byte[LEN];
    byte[] dns3 = new byte[LEN];
    byte[] innerIp = new byte[LEN];

    /**
     * 获取连接模式
     * <p>
     * 静态或DHCP
     * <p>
     * [1] 静态, [2] DHCP
     *
     * @return mode
     */
    public int getMode() {
        return mode;
    }

    /**
     * 设置连接模式
     * <p>
     * 静态或DHCP
     * <p>
     * [1] 静态, [2] DHCP
     *
     * @param mode mode
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * 获取IP地址
     * <p>
     * 本地IP地址
     *
     * @return ip
     */
    public String getIp() {
        return BytesUtil.fromBytes(trimData(ip));
    }

    /**
     * 设置IP地址
     * <p>
     * 本地IP地址
     *
     * @param ip ip
     */
    public void setIp(String ip) {
        setBytes(this.ip, BytesUtil.toBytes(ip));
    }

    /**
     * 获取子网掩码
     *
     * @return netmask
     */
    public String getNetmask() {
        return BytesUtil.fromBytes(trimData(netmask));
    }

    /**
     * 设置子网掩码
     *
     * @param netmask 子网掩码
     */
    public void setNetmask(String netmask) {
        setBytes(this.netmask, BytesUtil.toBytes(netmask));
    }

    /**
     * 获取网关
     *
     * @return gateway
     */
    public String getGateway() {
        return BytesUtil.fromBytes(trimData(gateway));
    }

    /**
     * 设置网关
     *
     * @param gateway 网关
     */
    public void setGateway(String gateway) {
        setBytes(this.gateway, BytesUtil.toBytes(gateway));
    }

    /**
     * 获取首选DNS
     *
     * @return dns1
     */
    public String getDns1() {
        return BytesUtil.fromBytes(trimData(dns1));
    }

    /**
     * 设置首选DNS
     *
     * @param dns1 dns1
     */
    public void setDns1(String dns1) {
        setBytes(this.dns1, BytesUtil.toBytes(dns1));
    }

    /**
     * 获取备用DNS
     *
     * @return dns2
     */
    public String getDns2() {
        return BytesUtil.fromBytes(trimData(dns2));
    }

    /**
     * 设置备用DNS
     *
     * @param dns2 dns2
     */
    public void setDns2(String dns2) {
        setBytes(this.dns2, BytesUtil.toBytes(dns2));
    }

    /**
     * 获取备用DNS
     *
     * @return dns3
     */
    public String getDns3() {
        return BytesUtil.fromBytes(trimData(dns3));
    }

    /**
     * 设置备用DNS
     *
     * @param dns3 dns3
     */
    public void setDns3(String dns3) {
        setBytes(this.dns3, BytesUtil.toBytes(dns3));
    }

    /**
     * 获取内部IP
     *
     * @return innerIp
     */
    public String getInnerIp() {
        return BytesUtil.fromBytes(trimData(innerIp));
    }

    /**
     * 设置内部IP
     *
     * @param innerIp innerIp
     */
    public void setInnerIp(String innerIp) {
        setBytes(this.innerIp, BytesUtil.toBytes(innerIp));
    }

    // Strips non-printable bytes from both ends
    private static byte[] trimData(byte[] data) {

        // Null and empty input are returned unchanged.
        if (data == null || data.length == 0) {
            return data;
        }

        // Start stays -1 when no visible byte exists.
        int start = -1;
        int end = 0;
        for (int i = 0; i < data.length; i++) {
            if (isVisibleCharacter(data[i])) {
                start = i;
                break;
            }
        }

        // A field holding only NUL padding yields an empty array.
        if (start == -1) {
            return new byte[0];
        }

        for (int i = data.length - 1; i >= 0; i--) {
            if (isVisibleCharacter(data[i])) {
                end = i;
                break;
            }
        }

        return Arrays.copyOfRange(data, start, end + 1);
    }

    private static boolean isVisibleCharacter(byte chr) {

        // Java bytes are signed, so 0x80 to 0xFF are negative and never count as visible.
        return chr >= 0x20 && chr <= 0x7E;

    }

    @Override
    protected String[] getDeclaredMemberNames() {
        // The names match the field declarations above. Renaming or adding a field requires the
        // same change here.
        return new String[]{"mode", "ip", "netmask", "gateway", "dns1", "dns2", "dns3","innerIp"};
    }
}
