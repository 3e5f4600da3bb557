/*
 * A plain record of a device's user-given name and ids, with no logic.
 */
package com.ralrirex.normalLib;

/**
 * One row of the deviceInfo table: the name the user gave a device, and its ids.
 */
public class DeviceInfo {
    public String btAddr;
    public String name;
    public int companyId;
    public int productId;
    public int productIndex;
    public int singleCtl;
}
