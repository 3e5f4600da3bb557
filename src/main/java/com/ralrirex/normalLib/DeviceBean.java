/*
 * A plain record of one device row. The int flags isChoose and isConnected count as true only when
 * they are exactly 1.
 */
package com.ralrirex.normalLib;

/**
 * One row of the deviceBean table.
 */
public class DeviceBean {
    public String btAddr;
    public String name;
    public int isChoose;
    public int isConnected;
    public int cnt;
    public int rssi;
    public int isOPen;
    public int pwm;
    public int flag;
    public int ver;
    public int productId;
    public int isCharge;
    private byte[] addrBytes;

    public boolean isConnected() {
        return 1 == isConnected;
    }

    public boolean isChoose() {
        return 1 == isChoose;
    }

    /**
     * Stores the given array itself, not a copy.
     */
    public void setBtAddr(byte[] addr) {
        addrBytes = addr;
    }
}
