/*
 * Holds at most 20 bytes; len tells how many count.
 */
package com.ralrirex.normalLib;

/**
 * One queued write: len bytes of buffer for the device at btAddr.
 */
public class SendBuffer {
    public int len;
    public String btAddr;
    public byte[] buffer = new byte[20];
}
