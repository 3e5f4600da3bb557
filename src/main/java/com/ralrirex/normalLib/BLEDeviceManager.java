/*
 * Runs as a foreground Android service that scans for BLE peripherals and stores those that pass
 * an address and advertisement filter in a SQLite deviceBean table. It also holds GATT connections
 * to chosen devices, up to mMaxLinks. The scan callback inserts rows and posts ConnectRunnable
 * jobs. The GATT callback keeps the static maps and sets per address, registers notify and write
 * characteristics after discovery, and rewrites isChoose on disconnect. API_send_data queues
 * writes, and sendRunnable drains them one per tick on mHandler whenever bleReady is set; every
 * event reaches registered BLECallbackItem handlers as a posted BleRunnable.
 */
package com.ralrirex.normalLib;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Most connection state is held in static fields, so it is shared by every instance in the
 * process; onDestroy and onUnbind are where it is cleared. getInstance hands out the instance
 * stored by the latest onCreate.
 */
public class BLEDeviceManager extends Service {

    //extern Intent
    public static final String  EXTRAS_DEVICE_NAME = "com.ralrirex.ble.EXTRAS_DEVICE_NAME";
    public static final String  EXTRAS_DEVICE_ADDRESS = "com.ralrirex.ble.EXTRAS_DEVICE_ADDRESS";
    public static final String EXTRAS_SETNAME = "com.ralrirex.ble.EXTRAS_SETNAME";

    /**
     * Used as the notification channel id in onStartCommand; the same id must be passed to the
     * Notification.Builder, or the foreground notification has no channel on API 26 and later.
     */
    public static final String CHANNEL_ID = "nyd001";
    public static final String SERVICE_PACKAGE = "com.mypackage.service";
    public static final String DOWNLOAD_INFO_PACKAGE = "com.mypackage.download_info";
    /**
     * Opened in onCreate from the "libType" file. It holds the lib type int, the input format int
     * and the per-name timeout booleans, so the static savers below need onCreate to have run
     * first.
     */
    private static SharedPreferences prefs;
    private static SharedPreferences.Editor prefsEditor;

    private final static String TAG = "BLEDeviceManager";
    /**
     * Each DB method below fetches a writable database into db and closes it before it returns.
     * Because those methods are synchronized on the service, two of them never use db at the same
     * time on one instance.
     */
    private static MyDbHelper dbHelper;
    private static SQLiteDatabase db;
    /**
     * Selects the advertisement rule in isSearchDevice. With LIB_ZHIHE, it also makes the notify
     * characteristic double as the write characteristic in displayGattServices.
     */
    private NORMAL_LIB_TYPE libType;
    private String libVersion = "normalLib orig v1.0.6";   //normal lib version
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBTAdapter;
    /**
     * Reassigned by sendRunnable for every queued entry from mBTWriteCharaMap. Its value is only
     * meaningful during the tick that set it.
     */
    private static BluetoothGattCharacteristic mWriteChara, mLastChara;
    /**
     * Set true once services of any device are discovered. It stays true after a disconnect while
     * the DB still has a row with isConnected 1. The send APIs, the repeat job and sendRunnable
     * all refuse to work while it is false.
     */
    private static boolean mConnected = false;
    /**
     * When true, a device that is already in the DB and shows up again in a scan is marked chosen
     * (isChoose 1) by API_DB_device_insert_item. That update passes the choose limit check.
     */
    private static boolean autoConnect = false;
    /**
     * One GATT client per address. connect() adds it before the link is up, so a second connect or
     * scan hit for the same address is refused until the disconnect callback, disconAbnormalDevice
     * or onUnbind removes it.
     */
    private static ConcurrentHashMap<String, BluetoothGatt> mBTGattMap = new ConcurrentHashMap<>();
    /**
     * Filled by displayGattServices after discovery and read by sendRunnable. A queued entry whose
     * address has no characteristic here is logged and dropped, not retried.
     */
    private static ConcurrentHashMap<String, BluetoothGattCharacteristic> mBTWriteCharaMap = new ConcurrentHashMap<>();
    /**
     * Addresses already reported during the current scan session. The scan callback ignores
     * repeats, and API_start_scan clears the set so every device is reported again.
     */
    private Set<String> mScanItems = Collections.synchronizedSet(new HashSet<String>());  //existdevice
    /**
     * Addresses whose STATE_CONNECTED event has been handled. A second connected event for the
     * same address returns early, so the DB counters and callbacks are not repeated.
     */
    private Set<String> mConnectItems = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Maps a connected address to one of the two shared RSSI lists below. Addresses without an
     * entry only have their readings logged in onReadRemoteRssi.
     */
    private static ConcurrentHashMap<String, List<Integer>> mRssiMap = new ConcurrentHashMap<>();
    private static List<Integer> mRssiBuffer = Collections.synchronizedList(new ArrayList<Integer>());  //RSSI
    private static List<Integer> mRssiBufferAlt = Collections.synchronizedList(new ArrayList<Integer>());  //RSSI
    private final String nameKey = "NAME";
    private final String uuidKey = "UUID";
    /**
     * writeUuid and notifyUuid are replaced by API_set_libType. The Alt and Alt2 UUIDs are matched
     * in displayGattServices whatever the lib type is.
     */
    private String writeUuid = "0000ffb2-0000-1000-8000-00805f9b34fb";
    private String notifyUuid = "0000ffa3-0000-1000-8000-00805f9b34fb";
    private String writeUuidAlt = "90000002-2203-4011-9c85-b0b619f5e668";
    private String notifyUuidAlt = "90000003-2203-4011-9c85-b0b619f5e668";
    private String writeUuidAlt2 = "6eb675ab-8bd1-1b9a-7444-621e52ec6423";
    private String notifyUuidAlt2 = "15005991-b131-3396-014c-664c9867d917";

    public static String NOTIFY_NAME = "BleService";

    /**
     * Rebuilt on every service discovery, so it holds only the characteristics of the device
     * discovered last, grouped per service in discovery order.
     */
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> mGattCharacteristics = new ArrayList<>();
    /**
     * Compared with each notify characteristic in setCharacteristicNotification. Both branches
     * there write the same descriptor value; only the logging differs.
     */
    private static final UUID serviceUuid = UUID.fromString(SampleGattAttributes.NOTIFY_CHARACTERISTIC);

    //isChoose value of a chosen device that went off
    public final static byte DEFAULT_FLAG = 0x3;

    //callback
    private List<BLECallbackItem> mCallbackItems = new CopyOnWriteArrayList<>();
    //connect max device number
    private int mMaxLinks = 4;
    private final IBinder localBinder = new LocalBinder();
    /**
     * Holds only the ConnectRunnable posted last. Earlier posted ones still run, because nothing
     * removes them from mHandler.
     */
    Runnable    pendingConnect;

    //true after disconnecting for background, no re-scan on disconnect then
    private Boolean enterBackground = false;

    /**
     * False while a write or a connection setup is in flight. It starts false and is set false
     * again on each new connection, so the first queued write waits for the notification
     * descriptor write to finish in onDescriptorWrite.
     */
    private AtomicBoolean bleReady = new AtomicBoolean(false);

    //queue of data waiting to be written
    private static List<SendBuffer> sendQueue = Collections.synchronizedList(new ArrayList<SendBuffer>());

    //pattern list:  "\xff\xff\xc0\xff\x03" and "\xb9\x05\xc0\xff\x03"
    byte[] patternA = {(byte) 0xFF,(byte)0xFF, (byte) 0xC0, (byte) 0xFF, (byte) 0x03};
    /**
     * Compared with the first five bytes of the manufacturer data in the Qinrui rule. Longer data
     * still matches when those five bytes are equal, because byte_equal checks only the given
     * length.
     */
    byte[] patternB = {(byte) 0xB9,0x05, (byte) 0xC0, (byte) 0xFF, (byte) 0x03};

    //128-bit service uuid pattern
    byte[] patternUuid = {(byte)0xef, (byte)0x48, (byte)0xa2, (byte)0x32, (byte)0x17, (byte)0xc6, (byte)0xa6, (byte)0xbc, (byte)0xfa, (byte)0x44, (byte)0x54, (byte)0x7c, (byte)0x0d, (byte)0x90, (byte)0x03, (byte)0xdc};

    //16-bit service uuid pattern
    byte[] patternShort = {(byte)0xf0, (byte)0xff };

    //Param for set
    private String[] supportNames = null;

    /**
     * Checked first in onLeScan, so packets that arrive after API_stop_scan are dropped. reScan
     * sets it true whenever it starts a scan.
     */
    private Boolean mScanning = false;

    //polls the send queue and writes the first item to its device
    Runnable sendRunnable = new Runnable() {
        @Override
        public final void run() {
            // Reschedules itself every delayMs on every path, so the loop runs until onDestroy
            // removes it. Each tick handles at most one queue entry, and only while mConnected and
            // bleReady are both true. Example: with delayMs 50, three queued writes need at least
            // three ticks (about 150 ms), plus the wait for each onCharacteristicWrite to set
            // bleReady again.
            if (mConnected && sendQueue.size() != 0 && bleReady.get()) {
                Log.d(TAG, "buffer size:" + sendQueue.size() + ", len:" + sendQueue.get(0).len + ", " + sendQueue.get(0).btAddr);
                // An entry with len 0 skips the write but is still removed below.
                if (sendQueue.get(0).len != 0) {
                    // An entry without an address cannot be routed, so it is removed and the loop
                    // goes on at the next tick.
                    if (sendQueue.get(0).btAddr == null || sendQueue.get(0).btAddr.equals("")) {
                        sendQueue.remove(0);
                        mHandler.postDelayed(sendRunnable, delayMs);
                        return;
                    }
                    // Only the first len bytes of the entry's buffer are copied, so the
                    // characteristic value is exactly as long as the queued data.
                    byte[] data = new byte[sendQueue.get(0).len];
                    System.arraycopy(sendQueue.get(0).buffer, 0, data, 0, sendQueue.get(0).len);
                    String btAddr = sendQueue.get(0).btAddr;
                    mWriteChara = mBTWriteCharaMap.get(btAddr);
                    if (mWriteChara != null) {
                        // bleReady is cleared before the write so that the next tick waits.
                        // writeCharacteristic sets it back at once if no write was started.
                        bleReady.set(false);
                        mWriteChara.setValue(data);
                        writeCharacteristic(mWriteChara, btAddr);
                        Log.d(TAG, " sendBtData is ok: " + BLEUtil.byte2HexStr(data) + " addr:" + btAddr + " send_buffer:" + sendQueue.size() + " write_chara:" + String.valueOf(mWriteChara));
                    }
                    else {
                        Log.d(TAG, " write_chara is null, sendBtData is failed. addr:" + btAddr + " mBTWriteCharaMap:" + mBTWriteCharaMap.size());
                    }
                }
                // The head entry is removed whether or not it was written. A device with no
                // registered write characteristic therefore loses the entry instead of blocking
                // the queue.
                sendQueue.remove(0);
                mHandler.postDelayed(sendRunnable, delayMs);
                return;
            }
            mHandler.postDelayed(sendRunnable, delayMs);
        }
    };

    //before scan and connect, check whether the devices support manager need.
    private boolean isSearchDevice(byte[] scanRecord, String addr){
        // Runs on the scan callback thread. It returns true only when the address passes the byte
        // check below and the scan record matches the rule of the current libType; each case
        // repeats the body of the matching isXxxDevice helper.
        Boolean flag = false;
        byte[] hw_addr = new byte[7];
        // BLEUtil.getBtAddr fills hw_addr from the address string, and bytes 3 to 5 of it are
        // compared as unsigned values.
        BLEUtil.getBtAddr(addr, hw_addr);
        int[] masks = {hw_addr[3] & 0xff, hw_addr[4] & 0xff, hw_addr[5] & 0xff};
        // Only three byte triples are accepted. Any other address is rejected before its scan
        // record is parsed, whatever the lib type.
        if(!((105 == masks[0] && 149 == masks[1] && 0 == masks[2]) || (215 == masks[0] && 172 == masks[1] && 240 == masks[2]) || (127 == masks[0] && 197 == masks[1] && 236 == masks[2])))
            return false;

        switch (libType){
            case LIB_QINRUI:
                int nextByteIdx = 0;
                byte[] temp;
                int byteLen = 0;
                int sectionCode = 0;
                ByteBuffer buffer = ByteBuffer.wrap(scanRecord).order(ByteOrder.LITTLE_ENDIAN);
                // The record is read as a series of structures: a length byte, then a type byte,
                // then length minus 1 data bytes. The loop needs more than two bytes left to read
                // a header, and a zero length ends the search with false.
                while(buffer.remaining() > 2) {
                    // Java bytes are signed, so a length byte of 0x80 or more becomes negative and
                    // is rejected by the check below.
                    byteLen = buffer.get();
                    if (0 == byteLen) {
                        return false;
                    }
                    sectionCode = buffer.get();
                    // A structure that claims more data than is left in the record is treated as
                    // corrupt, and the whole record is rejected.
                    if (byteLen < 0 || byteLen - 1 > buffer.remaining()) {
                        return false;
                    }
                    //0xFF: manufacturer data
                    if(sectionCode == -1){
                        // The first manufacturer structure decides the result: its data must begin
                        // with patternA or patternB, and no later structure is looked at. Example:
                        // a structure with length 6, type 0xFF and patternA as its five data bytes
                        // returns true.
                        temp = new byte[byteLen-1];
                        buffer.get(temp, 0, byteLen-1);
                        //matching the device id
                        if(byte_equal(temp, patternA, patternA.length)){
                            flag = true;
                            return flag;
                        }
                        else if(byte_equal(temp, patternB, patternB.length)){
                            flag = true;
                            return flag;
                        }
                        else{
                            return false;
                        }
                    }

                    // Skips the data of a structure that was not examined. byteLen is 1..127 here,
                    // and a length of 1 (type only) skips nothing.
                    nextByteIdx = byteLen - 1;
                    if(nextByteIdx > 0)
                        buffer.position(buffer.position() + nextByteIdx);
                }
                // Reached when no manufacturer structure was found before the record ended, so
                // flag is still false.
                break;
            case LIB_STEP:
                // This rule scans the raw bytes without parsing structures. It looks for 3, 2,
                // 0xF0, 0xFF at four consecutive positions; i starts at 4 and stops at length-2,
                // so i-2 and i+1 always stay inside the array.
                for (int i = 4; i < scanRecord.length - 1; i++) {
                    if (-16 == scanRecord[i] && -1 == scanRecord[i+1] && 2 == scanRecord[i-1] && 3 == scanRecord[i -2])
                        return true;
                }

                break;
            case LIB_ZHIHE: {
                ByteBuffer bf = ByteBuffer.wrap(scanRecord).order(ByteOrder.LITTLE_ENDIAN);
                while(bf.remaining() > 2) {
                    int len = bf.get();
                    if (0 == len) {
                        return false;
                    }
                    int type = bf.get();
                    if (len < 0 || len - 1 > bf.remaining()) {
                        return false;
                    }
                    // The first structure longer than 16 bytes with type 6 or 7 decides the
                    // result: only its first 16 data bytes are compared with patternUuid. Example:
                    // length 17 gives exactly 16 data bytes; length 33 gives 32 data bytes, of
                    // which only the first 16 are checked.
                    if(len > 16 && (6 == type || 7 == type)){
                        temp = new byte[len-1];
                        bf.get(temp, 0, len-1);
                        if(byte_equal(temp, patternUuid, 16)){
                            return true;
                        }
                        else {return false;}
                    }
                    int idx = len - 1;
                    if(idx > 0)
                        bf.position(bf.position() + idx);
                }
                break;
            }
            case LIB_BAFANG:
                ByteBuffer buf = ByteBuffer.wrap(scanRecord).order(ByteOrder.LITTLE_ENDIAN);
                while(buf.remaining() > 2) {
                    int len = buf.get();
                    if (0 == len) {
                        return false;
                    }
                    int type = buf.get();
                    if (len < 0 || len - 1 > buf.remaining()) {
                        return false;
                    }
                    // Only a structure of length 3 and type 3, which has two data bytes, is
                    // compared with patternShort. On a mismatch the position is moved back 2
                    // bytes, so that the shared skip of len-1 = 2 bytes below lands on the next
                    // structure instead of 2 bytes past it.
                    if(3 == type && 3 == len){
                        temp = new byte[2];
                        buf.get(temp, 0, 2);
                        if(byte_equal(temp, patternShort, 2)){
                            return true;
                        }
                        else {
                            buf.position(buf.position() - 2);
                        }
                    }
                    int idx = len - 1;
                    if(idx > 0)
                        buf.position(buf.position() + idx);
                }
                break;
            default:
                break;
        }
        // flag is set true only just before a return, so the fall-through paths always return
        // false here.
        return flag;
    }

    /**
     * Same rule as the LIB_QINRUI case of isSearchDevice, without the address check. The first
     * manufacturer structure decides the result.
     */
    private boolean isQinruiDevice(byte[] scanRecord){
        int nextByteIdx = 0;
        byte[] data;
        int byteLen = 0;
        int sectionCode = 0;
        ByteBuffer buffer = ByteBuffer.wrap(scanRecord).order(ByteOrder.LITTLE_ENDIAN);
        while(buffer.remaining() > 2) {
            byteLen = buffer.get();
            if (0 == byteLen) {
                return false;
            }
            sectionCode = buffer.get();
            if (byteLen < 0 || byteLen - 1 > buffer.remaining()) {
                return false;
            }
            //0xFF: manufacturer data
            if(sectionCode == -1){
                data = new byte[byteLen-1];
                buffer.get(data, 0, byteLen-1);
                //matching the device id
                if(byte_equal(data, patternA, patternA.length)){
                    return true;
                }
                else if(byte_equal(data, patternB, patternB.length)){
                    return true;
                }
                else{
                    return false;
                }
            }

            nextByteIdx = byteLen - 1;
            if(nextByteIdx > 0)
                buffer.position(buffer.position() + nextByteIdx);
        }

        return false;
    }

    /**
     * Compares only the first len bytes. It returns false when either array is shorter than len,
     * so manufacturer data shorter than five bytes can never match patternA or patternB.
     */
    private static boolean byte_equal(byte[] src, byte[] reverse, int len){
        if (src.length < len || reverse.length < len) {
            return false;
        }
        for(int i = 0; i < len; i++){
            if(src[i] != reverse[i]){
                return false;
            }
        }
        return true;
    }

    /**
     * Same rule as the LIB_ZHIHE case of isSearchDevice, without the address check.
     */
    private Boolean isZhiheDevice(byte[] scanRecord){
        byte[] data;
        int type;
        int len;
        ByteBuffer buffer = ByteBuffer.wrap(scanRecord).order(ByteOrder.LITTLE_ENDIAN);
        while(buffer.remaining() > 2) {
            len = buffer.get();
            if (0 == len) {
                return false;
            }
            type = buffer.get();
            if (len < 0 || len - 1 > buffer.remaining()) {
                return false;
            }
            if(len > 16 && (6 == type || 7 == type)){
                data = new byte[len-1];
                buffer.get(data, 0, len-1);
                if(byte_equal(data, patternUuid, 16)){
                    return true;
                }
                else return false;
            }
            int idx = len - 1;
            if(idx > 0)
                buffer.position(buffer.position() + idx);
        }
        return false;
    }

    /**
     * Same raw-byte search as the LIB_STEP case of isSearchDevice. A record shorter than six bytes
     * never matches, because the loop body never runs.
     */
    private static boolean isStepDevice(byte[] scanRecord){
        for (int i = 4; i < scanRecord.length - 1; i++) {
            if (-16 == scanRecord[i] && -1 == scanRecord[i+1] && 2 == scanRecord[i-1] && 3 == scanRecord[i -2])
                return true;
        }
        return false;
    }

    /**
     * Same rule as the LIB_BAFANG case of isSearchDevice, including the two-byte rewind after a
     * mismatch.
     */
    private Boolean isBafangDevice(byte[] scanRecord){
        byte[] data;
        int type;
        int len;
        ByteBuffer buffer = ByteBuffer.wrap(scanRecord).order(ByteOrder.LITTLE_ENDIAN);
        while(buffer.remaining() > 2) {
            len = buffer.get();
            if (0 == len) {
                return false;
            }
            type = buffer.get();
            if (len < 0 || len - 1 > buffer.remaining()) {
                return false;
            }
            if(3 == type && 3 == len){
                data = new byte[2];
                buffer.get(data, 0, 2);
                if(byte_equal(data, patternShort, 2)){
                    return true;
                }
                else
                    buffer.position(buffer.position() - 2);
            }
            int idx = len - 1;
            if(idx > 0)
                buffer.position(buffer.position() + idx);
        }
        return false;
    }

    /**
     * Case-sensitive exact match against supportNames. The scan callback calls it only when
     * supportNames is non-null, and a device with a null or empty name is rejected.
     */
    private boolean isSupportName(String name){
        if(TextUtils.isEmpty(name))
            return false;
        for (int i = 0; i < supportNames.length; i++){
            if(TextUtils.equals(supportNames[i], name))
                return true;
        }
        return false;
    }

    /**
     * Called from onServicesDiscovered. It walks every characteristic of every service and
     * compares UUID strings in lower case. Notify matches get notifications enabled, and write
     * matches are stored in mBTWriteCharaMap for the address; a later match overwrites an earlier
     * one, so the last write characteristic found wins.
     */
    private void displayGattServices(List<BluetoothGattService> gattServices, String btAddr) {
        if (gattServices == null) return;
        String uuid = null;
        String unknownServiceString = "unknown_service";
        String unknownCharaString = "unknown_characteristic";
        List<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();
        List<List<HashMap<String, String>>> gattCharacteristicData = new ArrayList<List<HashMap<String, String>>>();
        // Replaced rather than appended to, so the list reflects only this discovery.
        mGattCharacteristics = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

        // Loops through available GATT Services.
        for (BluetoothGattService gattService : gattServices) {
            HashMap<String, String> currentServiceData = new HashMap<String, String>();
            uuid = gattService.getUuid().toString();
            currentServiceData.put(nameKey, SampleGattAttributes.lookup(uuid, unknownServiceString));
            currentServiceData.put(uuidKey, uuid);
            gattServiceData.add(currentServiceData);
            Log.d(TAG, "Service uuid:" + uuid);

            ArrayList<HashMap<String, String>> gattCharacteristicGroupData = new ArrayList<HashMap<String, String>>();
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
            ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<BluetoothGattCharacteristic>();

            // Loops through available Characteristics.
            for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                charas.add(gattCharacteristic);
                HashMap<String, String> currentCharaData = new HashMap<String, String>();
                uuid = gattCharacteristic.getUuid().toString();
                currentCharaData.put(nameKey, SampleGattAttributes.lookup(uuid, unknownCharaString));
                currentCharaData.put(uuidKey, uuid);
                Log.d(TAG, "GattCharacteristic uuid:" + uuid);
                Log.d(TAG, "--GattCharacteristic Properties:" + gattCharacteristic.getProperties());

                //notify chara
                if(gattCharacteristic.getUuid().toString().toLowerCase(Locale.US).equals(notifyUuid.toLowerCase(Locale.US)) || gattCharacteristic.getUuid().toString().toLowerCase(Locale.US).equals(notifyUuidAlt2.toLowerCase(Locale.US))){
                    Log.d(TAG, "--- find the notify characteristic: " + uuid);
                    // Each call writes a descriptor, and its completion in onDescriptorWrite is
                    // what first sets bleReady for this connection.
                    setCharacteristicNotification(gattCharacteristic, btAddr);
                    //config the write UUID for the data send. Based on the variable
                    if(NORMAL_LIB_TYPE.LIB_ZHIHE == libType){
                        mBTWriteCharaMap.put(btAddr, gattCharacteristic);
                    }
                }
                else if(gattCharacteristic.getUuid().toString().toLowerCase(Locale.US).equals(notifyUuidAlt.toLowerCase(Locale.US))){
                    Log.d(TAG, "--- find the notify characteristic 90000003");
                    //enable notify
                    setCharacteristicNotification(gattCharacteristic, btAddr);
                }
                else if(gattCharacteristic.getUuid().toString().toLowerCase(Locale.US).equals(writeUuidAlt.toLowerCase(Locale.US))){
                    Log.d(TAG, "--- find the write characteristic 90000002");
                    //only one write characteristic is need.
                    mBTWriteCharaMap.put(btAddr, gattCharacteristic);
                }
                else if(gattCharacteristic.getUuid().toString().toLowerCase(Locale.US).equals(writeUuid.toLowerCase(Locale.US)) || gattCharacteristic.getUuid().toString().toLowerCase(Locale.US).equals(writeUuidAlt2.toLowerCase(Locale.US))){
                    Log.d(TAG, "--- find the write characteristic: " + uuid);
                    //only one write characteristic is need.
                    mBTWriteCharaMap.put(btAddr, gattCharacteristic);
                }
                //Find the descriptor     for test
                List<BluetoothGattDescriptor> descriptors = gattCharacteristic.getDescriptors();
                for (BluetoothGattDescriptor descriptor : descriptors) {
                    Log.d(TAG, "#### descriptor UUID:" + descriptor.getUuid());
                }

                gattCharacteristicGroupData.add(currentCharaData);
            }
            mGattCharacteristics.add(charas);
            gattCharacteristicData.add(gattCharacteristicGroupData);
        }

        //update the mConnected status for receive data
        mConnected = true;

        //notify the phone service discover status.
        for (BLECallbackItem obj : mCallbackItems) {
            BleRunnable b = new BleRunnable(RUNNABLE_UPDATE_TYPE.RUNNABLE_UPDATE_STATE, obj, BLE_STATE_TYPE.BLE_STATE_SERVICE_DISCOVER, btAddr);
            obj.centralHandler.postDelayed(b, 1);
        }
    }

    //checksum over the first len bytes
    private static byte calc_checksum(byte[] data, int len){
        // The bytes are summed as signed values into a short, XORed with 0xA5, and only the low
        // byte is kept; signed and unsigned sums give the same low byte. Example: {0x01, 0x02}
        // gives 3 ^ 0xA5 = 0xA6, and {0xFF} gives -1 ^ 0xA5, whose low byte is 0x5A, the same as
        // 255 ^ 0xA5.
        short sum = 0;
        for (int i = 0; i < len; i++) {
            sum += data[i];
        }
        byte chk = (byte) (sum ^ 0xA5);
        Log.d(TAG, "<><> checksum: " + String.format("%x", chk));
        return chk;
    }

    // Implements callback methods for GATT events that the app cares about.  For example,
    // connection change and services discovered.
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        // Runs on a Bluetooth binder thread, so work for clients is posted to their handlers. On a
        // connect it registers the address, updates the DB, notifies clients and starts discovery.
        // On a disconnect it frees every per-address entry, updates or deletes the row, closes the
        // client and, unless enterBackground is set, scans again.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Intent intent = new Intent();
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                final String btAddr = gatt.getDevice().getAddress();
                Log.d(TAG, "###### addr: " + btAddr + " name: " + gatt.getDevice().getName());
                // Guards against repeated STATE_CONNECTED events for one address, which would
                // otherwise bump the counters and notify clients twice.
                if(mConnectItems.contains(btAddr)){
                    Log.d(TAG, "~~~~#### addrset has same address. " + " scanItems:" + mScanItems.size() + " connectItems:" + mConnectItems.size());
                    return;
                }

                //adjust for add the connect device information to DB
                mConnectItems.add(btAddr);
                // These updates mark the row connected and reset isOPen and pwm to 0. UPDATE_CNT
                // has no address filter, so every row's cnt becomes the number of handled
                // connections; for example, a second device connecting sets cnt 2 on all rows. A
                // missing row makes the per-address updates return false without writing.
                API_DB_device_update(TABLE_DBEAN_TYPE.TABLE_DBEAN_UPDATE_CONNECT, btAddr, "", 0, 1, 0, 0, 0, 0, 0, 0);
                API_DB_device_update(TABLE_DBEAN_TYPE.TABLE_DBEAN_UPDATE_CNT, btAddr, "", 0, 0, mConnectItems.size(), 0, 0, 0, 0, 0);
                API_DB_device_update(TABLE_DBEAN_TYPE.TABLE_DBEAN_UPDATE_OPWM, btAddr, "", 0, 0, 0, 0, 0, 0, 0, 0);
                // Cleared so that sendRunnable waits until the notification descriptor write of
                // this connection completes.
                bleReady.set(false);
                //send the msg to the ui thread
                for (BLECallbackItem obj : mCallbackItems) {
                    BleRunnable b = new BleRunnable(RUNNABLE_UPDATE_TYPE.RUNNABLE_UPDATE_STATE, obj, BLE_STATE_TYPE.BLE_STATE_CONNECTED, btAddr);
                    obj.centralHandler.postDelayed(b, 1);
                }

                // Attempts to discover services after successful connection.
                if (mBTGattMap.size() > 0) {
                    BluetoothGatt tGatt = mBTGattMap.get(gatt.getDevice().getAddress());
                    if (tGatt != null)
                        Log.d(TAG, "Attempting to start service discovery:" + tGatt.discoverServices());
                }

                Log.i(TAG, "Connect to remote GATT server. addr:" + btAddr + " scanItems:" + mScanItems.size() + " connectItems:" + mConnectItems.size() + " mRssiMap:" + mRssiMap.size());

                // Only two RSSI buffers exist. A connected device gets mRssiBuffer unless the
                // device still holding a buffer has it, else mRssiBufferAlt; any further device
                // gets none, so its readings are only logged. Clearing after the put also empties
                // the stored list, since it is the same object.
                if(0 == mRssiMap.size() || (1 == mRssiMap.size() && mRssiMap.values().iterator().next() != mRssiBuffer)) {
                    mRssiMap.put(btAddr, mRssiBuffer);
                    mRssiBuffer.clear();
                }
                else if(1 == mRssiMap.size()) {
                    mRssiMap.put(btAddr, mRssiBufferAlt);
                    mRssiBufferAlt.clear();
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The in-memory entries are removed first, so the scan callback can report this
                // address again and connect() can open a new client for it.
                final String btAddr = gatt.getDevice().getAddress();
                //adjust for set the device status

                mScanItems.remove(btAddr);
                mConnectItems.remove(btAddr);
                mBTWriteCharaMap.remove(btAddr);
                mRssiMap.remove(btAddr);

                Log.i(TAG, "Disconnected from remote GATT server. addr:" + btAddr + " mBTGattMap:" + mBTGattMap.size() + " addr: " + gatt.getDevice().getAddress() +" status: " + status + " newState:" + newState + " scanItems:" + mScanItems.size() + " connectItem:" + mConnectItems.size() + " mBTWriteCharaMap:" + mBTWriteCharaMap.size() + " mRssiMap:" + mRssiMap.size());

                //when disconnect ops, should update the bluetooth open & pwm value
                if(API_DB_device_is_item_exist(btAddr)){
                    DeviceBean item = API_DB_device_get_items(TABLE_DBEAN_TYPE.TABLE_DBEAN_SINGLE, btAddr).get(0);
                    // isChoose decides what survives a disconnect. 0 deletes the row. 1 stays 1
                    // when status is 62 or 133, and becomes DEFAULT_FLAG (3) for any other status.
                    // 2, set by BLE_OPT_DISCONNECT_CHOOSE_R, goes back to 1 so the scan callback
                    // reconnects the device. Setting 2 back to 1 passes through the choose limit in
                    // API_DB_device_update and is refused when no slot is free.
                    if(item.isChoose > 0){
                        if(1 == item.isChoose) {
                            if (62 == status || 133 == status) {
                                Log.d(TAG, "!!!@@!!! app disconnect device abnormal, auto connect it when find it. addr:" + btAddr + " isChoose:" + item.isChoose);
                                API_DB_device_update(TABLE_DBEAN_TYPE.TABLE_DBEAN_UPDATE_CHOOSE, btAddr, "", 1, 0, 0, 0, 0, 0, 0, 0);
                            }
                            else {
                                Log.d(TAG, "!!!@@!!! app disconnect device abnormal, module is power off, update isChoose to 3");
                                API_DB_device_update(TABLE_DBEAN_TYPE.TABLE_DBEAN_UPDATE_CHOOSE, btAddr, "", DEFAULT_FLAG, 0, 0, 0, 0, 0, 0, 0);
                            }
                        }
                        else if(2 == item.isChoose){
                            Log.d(TAG, "!!!@@!!! app enter background, auto connect it when find it. addr:" + btAddr + " isChoose:" + item.isChoose);
                            API_DB_device_update(TABLE_DBEAN_TYPE.TABLE_DBEAN_UPDATE_CHOOSE, btAddr, "", 1, 0, 0, 0, 0, 0, 0, 0);
                        }

                        //adjust for change the disconnect device flag
                        API_DB_device_update(TABLE_DBEAN_TYPE.TABLE_DBEAN_UPDATE_CONNECT, btAddr, "", 0, 0, 0, 0, 0, 0, 0, 0);
                        // flag 0 marks the row as not seen in the current scan until the next scan
                        // hit sets it back to 1. isOPen and pwm are reset to 0 on the next line.
                        API_DB_device_update(TABLE_DBEAN_TYPE.TABLE_DBEAN_UPDATE_FLAG, btAddr, "", 0, 0, 0, 0, 0, 0, 0, 0);
                        API_DB_device_update(TABLE_DBEAN_TYPE.TABLE_DBEAN_UPDATE_OPWM, btAddr, "", 0, 0, 0, 0, 0, 0, 0, 0);
                    }
                    else {  //MAKE SURE REMOVE THE DEVICE FROM THE DBEAN
                        API_DB_table_delete(BLE_TABLE_TYPE.BLE_TABLE_DBEAN, TABLE_DBEAN_TYPE.TABLE_DBEAN_SINGLE, TABLE_DINFO_TYPE.TABLE_DINFO_NONE, btAddr);
                    }
                }

                // The client is closed and dropped here; without the removal, connect() and the
                // scan callback would keep treating the address as connected.
                if (mBTGattMap.size() > 0) {
                    BluetoothGatt tGatt = mBTGattMap.get(gatt.getDevice().getAddress());
                    if (tGatt != null) {
                        tGatt.close();
                        mBTGattMap.remove(btAddr);
                        Log.d(TAG, "==== Close this Bluetooth GATT client. mBTGattMap.size(): " + mBTGattMap.size() + " mBTWriteCharaMap:" + mBTWriteCharaMap.size());
                    }
                }

                //update connected status after disconnect some device.

                API_DB_device_update(TABLE_DBEAN_TYPE.TABLE_DBEAN_UPDATE_CNT, btAddr, "", 0, 0, mBTGattMap.size(), 0, 0, 0, 0, 0);

                // Whether links remain is read from the isConnected column, not from the maps.
                // Example: with two devices connected, one drop leaves the other row at 1, so
                // mConnected stays true and BLE_STATE_DISCONNECT is posted; when the last one
                // drops, this check fails.
                if(API_DB_device_is_connect_exist()){
                    Log.d(TAG, "=== phone disconnect with " + btAddr + ", but it connect with other devices. connectItems:" + mConnectItems.size() + " mBTGattMap:" + mBTGattMap.size());
                    mConnected = true;
                    for (BLECallbackItem obj : mCallbackItems) {
                        BleRunnable b = new BleRunnable(RUNNABLE_UPDATE_TYPE.RUNNABLE_UPDATE_STATE, obj, BLE_STATE_TYPE.BLE_STATE_DISCONNECT, btAddr);
                        obj.centralHandler.postDelayed(b, 1);
                    }
                }
                else {
                    // After the last link drops, the send queue and any repeat job are discarded
                    // and BLE_STATE_DISCONNECT_ALL is posted. The scan then restarts through
                    // reScan unless enterBackground is set, even if it had been stopped.
                    Log.d(TAG, "### phone disconnect with all device. connectItems:" + mConnectItems.size() + " mBTGattMap:" + mBTGattMap.size());
                    mConnected = false;
                    sendQueue.clear();
                    API_reset_data_repeat();
                    //broadcast the update
                    for (BLECallbackItem obj : mCallbackItems) {
                        BleRunnable b = new BleRunnable(RUNNABLE_UPDATE_TYPE.RUNNABLE_UPDATE_STATE, obj, BLE_STATE_TYPE.BLE_STATE_DISCONNECT_ALL, btAddr);
                        obj.centralHandler.postDelayed(b, 1);
                    }
                }

                //re-scan
                if(!enterBackground)
                    reScan();
            }
        }


        // A failed discovery is only logged. No write characteristic is registered, so writes
        // queued for this address are dropped by sendRunnable, and mConnected is not changed here.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                String btAddr = gatt.getDevice().getAddress();
                Log.i(TAG, "--onServicesDiscovered called-- addr:" + btAddr + ", callBack:" + mCallbackItems.size());
                Log.d(TAG, "!!!! getSupportedGattServices");
                displayGattServices(getSupportedGattServices(btAddr), btAddr);
            } else {
                Log.d(TAG, "onServicesDiscovered received: " + status);
            }
        }


        // Only logs. No read result is forwarded to clients.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {

            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(TAG, "--onCharacteristicRead called-- bleReady:" + bleReady.get());
            }
        }

        // Every notification from any connected device is forwarded as RUNNABLE_UPDATE_DATA
        // together with its address. There is no filtering by characteristic.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            final String btAddr = gatt.getDevice().getAddress();
            byte[] data = characteristic.getValue();
            Log.d(TAG, "---!!! onCharacteristicChanged addr:" + btAddr + " bleReady:" + bleReady.get() + ", data: " + BLEUtil.bytesToHexString(data) + " send_buffer:" + sendQueue.size());
            //send the msg to the ui thread
            for (BLECallbackItem obj : mCallbackItems) {
                BleRunnable b = new BleRunnable(RUNNABLE_UPDATE_TYPE.RUNNABLE_UPDATE_DATA, obj, data, btAddr);
                obj.centralHandler.postDelayed(b, 1);
            }
        }

        // bleReady is set even when the write failed, so the send loop does not stall. The status
        // is passed on through on_send_dat.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic,
                                          int status) {
            final String btAddr = gatt.getDevice().getAddress();
            bleReady.set(true);
            if(status == BluetoothGatt.GATT_SUCCESS){
                Log.d(TAG, "--onCharacteristicWrite--: " + status + " addr:" + btAddr + " bleReady:" + bleReady.get() + " send_buffer:" + sendQueue.size());
            }
            else {
                Log.d(TAG, "!!!!! --onCharacteristicWrite-- error: " + status);
            }

            for (BLECallbackItem obj : mCallbackItems) {
                BleRunnable b = new BleRunnable(RUNNABLE_UPDATE_TYPE.RUNNABLE_UPDATE_SEND, obj, status, btAddr);
                obj.centralHandler.postDelayed(b, 1);
            }
        }

        // Only logs the descriptor value; no client is told.
        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.w(TAG, "----onDescriptorRead status: " + status + " addr:" + gatt.getDevice().getAddress() + " bleReady:" + bleReady.get());
            byte[] vals = descriptor.getValue();
            if (vals != null) {
                Log.w(TAG, "----onDescriptorRead value: " + BLEUtil.byte2HexStr(vals) + " uuid: " +  descriptor.getUuid());
            }
        }

        // Completing the notification descriptor write sets bleReady for the first time after a
        // connect, which lets queued writes start.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            final String btAddr = gatt.getDevice().getAddress();
            bleReady.set(true);
            Log.w(TAG, "--onDescriptorWrite--: " + status + " addr:" + btAddr + " uuid: " +  descriptor.getUuid() + " bleReady:" + bleReady.get());
        }

        // Readings are kept only for the two addresses that hold one of the shared lists.
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            String btAddr = gatt.getDevice().getAddress();
            // Only two connected devices at a time have a list here; see onConnectionStateChange.
            List<Integer> tmpRssi = mRssiMap.get(btAddr);
            if(tmpRssi != null){
                tmpRssi.add(rssi);
                Log.w(TAG, "--onReadRemoteRssi--: " + status + " addr:" + btAddr + " rssi:" + rssi + " mRssiMap:" + mRssiMap.size() + " rssiBuffer: " + tmpRssi.size());

                // calcRssi drops one max and one min from the list, so five values remain. After
                // the first average, every two further readings produce a new one. Example: -60,
                // -62, -58, -70, -61, -59, -65 sums to -435; removing -58 and -70 gives -307, and
                // -307 / 5 = -61. BLE_STATE_SERVICE_DISCOVER is then posted again so clients
                // refresh.
                if(7 == tmpRssi.size()){
                    int avg_rssi = calcRssi(tmpRssi);
                    API_DB_device_update(TABLE_DBEAN_TYPE.TABLE_DBEAN_UPDATE_RSSI, btAddr, "", 0, 0, 0, avg_rssi, 0, 0, 0, 0);

                    //notify the phone service discover status.
                    for (BLECallbackItem obj : mCallbackItems) {
                        BleRunnable b = new BleRunnable(RUNNABLE_UPDATE_TYPE.RUNNABLE_UPDATE_STATE, obj, BLE_STATE_TYPE.BLE_STATE_SERVICE_DISCOVER, btAddr);
                        obj.centralHandler.postDelayed(b, 1);
                    }
                }
            }
            else{
                Log.w(TAG, "--onReadRemoteRssi--: " + status + " addr:" + btAddr + " rssi:" + rssi + " mRssiMap:" + mRssiMap.size() + " rssiBuffer: null");
            }
            super.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onReliableWriteCompleted (BluetoothGatt gatt, int status){
            Log.w(TAG, "--onReliableWriteCompleted--: " + status);
        }
    };

    private BluetoothAdapter getBluetoothAdapter(){
        return mBTAdapter;
    }

    /**
     * Uses the static editor set in onCreate. commit() writes synchronously, so the saved type is
     * on disk before API_set_libType returns.
     */
    private static void saveLibType(int type){
        Log.d(TAG, "=== saveLibType: " + type);
        prefsEditor.putInt("libType", type);
        prefsEditor.commit();
    }

    private static void saveInputFormat(int type){
        Log.d(TAG, "=== saveInputFormat: " + type);
        prefsEditor.putInt("inputFormat", type);
        prefsEditor.commit();
    }

    /**
     * Closes every client but leaves the map entries in place; onDestroy clears the maps
     * afterwards.
     */
    private static void close() {

        Log.d(TAG, "Unbind close mBTGattMap.size(): " + mBTGattMap.size());
        if (mBTGattMap.size() > 0) {
            for (Iterator<String> iterator = mBTGattMap.keySet().iterator(); iterator.hasNext(); ) {
                String key = iterator.next();
                BluetoothGatt tGatt = mBTGattMap.get(key);
                tGatt.close();
                tGatt = null;
                Log.d(TAG, key + "====" + tGatt);
            }
        }
    }

    /**
     * Does nothing when the adapter is not initialized or the address has no client. The result
     * would arrive in onCharacteristicRead, which only logs.
     */
    private void readCharacteristic(BluetoothGattCharacteristic characteristic, String btAddr) {
        BluetoothGatt tGatt = mBTGattMap.get(btAddr);
        if (mBTAdapter == null || tGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        tGatt.readCharacteristic(characteristic);
    }

    private void writeCharacteristic(BluetoothGattCharacteristic characteristic, String btAddr){
        // A write that is not started gets no onCharacteristicWrite, so bleReady is set again here
        // and the send loop goes on.
        BluetoothGatt tGatt = mBTGattMap.get(btAddr);
        if (mBTAdapter == null || tGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            bleReady.set(true);
            return;
        }
        if (!tGatt.writeCharacteristic(characteristic))
            bleReady.set(true);
    }

    /**
     * Does nothing without an adapter or a client. The reading arrives in onReadRemoteRssi.
     */
    private void readRssi(String btAddr) {
        BluetoothGatt tGatt = mBTGattMap.get(btAddr);
        if (mBTAdapter == null || tGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        tGatt.readRemoteRssi();
    }

    /**
     * Turns on local notification delivery, then writes ENABLE_NOTIFICATION_VALUE to the client
     * configuration descriptor. The remote device sends notifications only after that write, and
     * its completion sets bleReady.
     */
    private void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, String btAddr) {
        BluetoothGatt tGatt = mBTGattMap.get(btAddr);
        if (mBTAdapter == null || tGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }

        boolean ret = tGatt.setCharacteristicNotification(characteristic, true);
        Log.d(TAG, "mBluetoothGatt: " + tGatt +  " mBTGattMap: " + mBTGattMap.size() + " state: " + ret);
        if(serviceUuid.equals(characteristic.getUuid())) {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            tGatt.writeDescriptor(descriptor);
        }
        else{
            Log.d(TAG, "setCharacteristicNotification uuid: " + characteristic.getUuid() + " addr: " + btAddr + " enable: " + true);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            tGatt.writeDescriptor(descriptor);
        }

    }

    //for write or read the charachter descriptor
    private void getCharacteristicDescriptor(BluetoothGattDescriptor descriptor, String btAddr) {
        // Starts an asynchronous descriptor read; the value appears only in the onDescriptorRead
        // log.
        BluetoothGatt tGatt = mBTGattMap.get(btAddr);
        if (mBTAdapter == null || tGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        tGatt.readDescriptor(descriptor);
    }

    /**
     * Returns null when the address has no client; displayGattServices returns at once on null.
     */
    private static List<BluetoothGattService> getSupportedGattServices(String btAddr) {
        BluetoothGatt tGatt = mBTGattMap.get(btAddr);
        if(tGatt == null)
            return null;
        return tGatt.getServices();
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that creates the service, which
     * Android runs on the main thread. The send loop and ConnectRunnable jobs run there.
     */
    private Handler mHandler = new Handler();

    // Device scan callback.
    private BluetoothAdapter.LeScanCallback scanCallback =
            new BluetoothAdapter.LeScanCallback() {

                // Filters run in this order: scanning flag, address and record rule, optional name
                // list, this session's duplicates, and existing clients. A new device is then
                // stored, reported to clients and, if it is chosen and a link is free, connected.
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {

                    if(!mScanning){
                        Log.d(TAG, "app has stop scanning, addr:" + device.getAddress() + " drop the package.");
                        return;
                    }

                    String btAddr = device.getAddress();
                    if(!isSearchDevice(scanRecord, btAddr)) {
                        return;
                    }

                    if(supportNames != null){
                        if(!isSupportName(device.getName())){
                            return;
                        }
                    }

                    // Each address is handled once per scan session. The disconnect callback
                    // removes it, so a device that drops is handled again on its next
                    // advertisement.
                    if(mScanItems.contains(btAddr))
                        return;

                    //when connect the same device, don't send the same broadcast information
                    if(mBTGattMap.size() > 0){
                        BluetoothGatt tGatt = mBTGattMap.get(btAddr);
                        if(tGatt != null){
                            Log.d(TAG, "!!!!###@ phone have connected the module, don't display again. 222 addr:" + btAddr);
                            return;
                        }
                    }

                    // Added before the DB write, so advertisements from this device that arrive
                    // during the rest of this call are ignored.
                    mScanItems.add(btAddr);

                    //parse addr, write to deviceBeen
                    byte[] svBtAddr = new byte[6];
                    // A name stored in deviceInfo takes priority over the advertised name, so a
                    // renamed device keeps its new name even if it has never been connected.
                    DeviceBean item = new DeviceBean();
                    item.btAddr = btAddr;
                    BLEUtil.getBtAddr(btAddr, svBtAddr);
                    item.setBtAddr(svBtAddr);
                    //read device name, if device has changed the name, the information will be write to db even if this device is never connection.
                    DeviceInfo dinfo = API_DB_deviceInfo_get_item(btAddr);
                    if(dinfo != null){
                        item.name = dinfo.name;
                    }
                    else {
                        item.name = device.getName();
                    }
                    item.rssi = rssi;
                    item.flag = 1;
                    // A new row gets flag 1 and the other DeviceBean defaults. For an existing row
                    // only flag is set to 1, plus isChoose 1 when autoConnect is on.
                    API_DB_device_insert_item(item);

                    Log.d(TAG, "~~~~#### find new device addr: " + btAddr + ", callback:" + mCallbackItems.size());
                    //broadcast ble
                    for (BLECallbackItem obj : mCallbackItems) {
                        BleRunnable b = new BleRunnable(RUNNABLE_UPDATE_TYPE.RUNNABLE_UPDATE_LIST, obj, BLE_UPDATE_LIST_TYPE.BLE_UPDATE_LIST_SCAN, btAddr);
                        obj.centralHandler.postDelayed(b, 1);
                    }

                    // Auto-connect needs a free link, a row with isChoose 1 and isConnected 0.
                    // Example: with mMaxLinks 4 and four rows connected, dump_links returns 0 and
                    // nothing is posted; rows with isChoose 2 or 3 are never auto-connected here.
                    if(API_DB_device_dump_links() > 0){
                        //automatic connect to if device choose  &  isConnected == 0, is a new device.
                        if(API_DB_device_is_item_exist(btAddr)){
                            DeviceBean item1 = API_DB_device_get_items(TABLE_DBEAN_TYPE.TABLE_DBEAN_SINGLE, btAddr).get(0);
                            if (1 == item1.isChoose && !item1.isConnected()) {
                                Log.d(TAG, "*** app auto connect it now, addr:" + btAddr + ", isChoose:" + item1.isChoose + ", isConnected:" + item1.isConnected + " addr:" + item1.btAddr);
                                // The connect is posted to mHandler 10 ms later, so connectGatt
                                // runs on the handler thread rather than the scan callback thread.
                                pendingConnect = new ConnectRunnable(btAddr);
                                mHandler.postDelayed(pendingConnect, 10);
                            }
                            else{
                                Log.d(TAG, "*** app auto connect it failed, addr:" + btAddr + ", isChoose:" + item1.isChoose + ", isConnected:" + item1.isConnected + " addr:" + item1.btAddr);
                            }
                        }

                    }
                    else {
                        Log.d(TAG, "app doesn't have dump links, can't auto connect.");
                    }

                }
            };


    /**
     * getService is private, so only code inside BLEDeviceManager can call it; other code reaches
     * the service through getInstance.
     */
    public final class LocalBinder extends Binder {
        private BLEDeviceManager getService() {
            return BLEDeviceManager.this;
        }
    }

    private static BLEDeviceManager instance = null;

    /**
     * Returns null before the first onCreate, and afterwards the instance that onCreate stored
     * last.
     */
    public static BLEDeviceManager getInstance() {
        return instance;
    }

    @Override
    public void onCreate(){
        super.onCreate();
        instance = this;

        prefs = getSharedPreferences("libType", MODE_PRIVATE);
        prefsEditor = prefs.edit();

        // prefs must exist before the stored lib type is read. Passing it through API_set_libType
        // both sets the UUIDs for that type and writes the type back.
        libType = API_get_LibType();
        API_set_libType(libType);
        Log.d(TAG, "=== BLEDeviceManager onCreate() libType: " + libType + " libVer: " + libVersion);

        // The helper is static and created once per process. The send loop is started next, so it
        // runs for the whole life of the service.
        if(dbHelper == null) {
            dbHelper = MyDbHelper.getInstance(this);
        }

        //start the send queue loop
        mHandler.postDelayed(sendRunnable, 10);

        // At start no device is connected: rows still marked connected from a previous run get
        // isOPen and pwm 0, then every row gets isConnected 0 and flag 0, and the deletion below
        // removes rows with isChoose 0.
        API_DB_device_update(TABLE_DBEAN_TYPE.TABLE_DBEAN_UPDATE_OPWM_ALL, "", "", 0, 0, 0, 0, 0, 0, 0, 0);
        // CONNECT_ALL writes its connectState and flag arguments, here both 0, to every row.
        API_DB_device_update(TABLE_DBEAN_TYPE.TABLE_DBEAN_UPDATE_CONNECT_ALL, "", "", 0, 0, 0, 0, 0, 0, 0, 0);
        //remove the devices that were not chosen
        API_DB_table_delete(BLE_TABLE_TYPE.BLE_TABLE_DBEAN, TABLE_DBEAN_TYPE.TABLE_DBEAN_CHOOSE, TABLE_DINFO_TYPE.TABLE_DINFO_NONE, "");
        API_DB_table_show(BLE_TABLE_TYPE.BLE_TABLE_DBEAN);
    }

    /**
     * The service is started in the foreground with notification id 1; on API 26 and later the
     * channel is created first. START_STICKY asks the system to restart the service after it is
     * killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");

        // Create the NotificationChannel, but only on API 26+
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, NOTIFY_NAME, importance);
            nm.createNotificationChannel(channel);

            Notification notification = new Notification.Builder(this.getApplicationContext(), CHANNEL_ID).
                build();
            startForeground(1, notification);
        }
        else{
            startForeground(1, new Notification());
        }

        return START_STICKY;
    }

    /**
     * Maps the stored int 0 to 3 onto the enum in the order saveLibType uses. A missing key reads
     * as 0, and any unknown value also gives LIB_QINRUI. Example: a stored 2 gives LIB_ZHIHE.
     */
    public NORMAL_LIB_TYPE API_get_LibType() {
        int type = prefs.getInt("libType", 0);
        Log.d(TAG, "=== getLibType: " + type);
        NORMAL_LIB_TYPE libType = NORMAL_LIB_TYPE.LIB_QINRUI;
        switch (type){
            case 0:
                libType = NORMAL_LIB_TYPE.LIB_QINRUI;
                break;
            case 1:
                libType = NORMAL_LIB_TYPE.LIB_STEP;
                break;
            case 2:
                libType = NORMAL_LIB_TYPE.LIB_ZHIHE;
                break;
            case 3:
                libType = NORMAL_LIB_TYPE.LIB_BAFANG;
                break;
            default:
                break;
        }
        return libType;
    }

    /**
     * Stores a boolean under the caller's name in the same preferences file that holds the
     * "libType" and "inputFormat" ints. An empty name is ignored.
     */
    public synchronized void API_set_timeout(String name, boolean timeout){
        Log.d(TAG, "### API_set_timeout: " + name + " value: " + timeout);
        if(TextUtils.isEmpty(name))
            return;
        prefsEditor.putBoolean(name, timeout);
        prefsEditor.commit();
    }

    /**
     * A name that was never set reads as true, and an empty name always returns true.
     */
    public synchronized boolean API_get_timeout(String name){
        Boolean ret = prefs.getBoolean(name, true);
        Log.d(TAG, "### API_get_timeout: " + name + " state: " + ret);
        if(TextUtils.isEmpty(name))
            return true;
        return ret;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "=== BLEDeviceManager onDestroy()");

        // The clients are closed, scanning stopped and the send loop ended before the maps are
        // cleared.
        close();
        if (mScanning)
            API_stop_scan();
        mHandler.removeCallbacks(sendRunnable);
        mBTGattMap.clear();
        mBTWriteCharaMap.clear();
        mConnectItems.clear();
        mScanItems.clear();
    }

    /**
     * Every client gets the same LocalBinder.
     */
    @Override
    public IBinder onBind(Intent intent) {

        Log.d(TAG, " ### BLEDeviceManager onBind ");
        return localBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {

        Log.d(TAG, "Unbind close mBTGattMap.size(): " + mBTGattMap.size());
        // Runs after the last client unbinds; every GATT client in the map is closed. close()
        // stops the disconnect callback, so each address is released and its row marked
        // disconnected here, and a later bind can connect it again.
        if (mBTGattMap.size() > 0) {
            for (Iterator<String> iterator = mBTGattMap.keySet().iterator(); iterator.hasNext(); ) {
                String key = iterator.next();
                BluetoothGatt tGatt = mBTGattMap.get(key);
                tGatt.close();
                tGatt = null;
                Log.d(TAG, key + "====" + tGatt);
                iterator.remove();
                mConnectItems.remove(key);
                mBTWriteCharaMap.remove(key);
                mRssiMap.remove(key);
                API_DB_device_update(TABLE_DBEAN_TYPE.TABLE_DBEAN_UPDATE_CONNECT, key, "", 0, 0, 0, 0, 0, 0, 0, 0);
            }
            // mConnected is cleared only when there were clients to close. The default onUnbind
            // result is false, so onRebind is not called for later binds.
            mConnected = false;
        }
        return super.onUnbind(intent);
    }

    /**
     * Must succeed before scanning or connecting, because reScan, API_stop_scan and connect use
     * mBTAdapter. With enable true it requests power-on and returns BLE_ENABLE_OK at once, while
     * the adapter may still be turning on; with enable false a powered-off adapter gives
     * BLE_ENABLE_MANUAL.
     */
    public BLE_ENABLE_STATE initialize(boolean enable) {
        // For API level 18 and above, get a reference to BluetoothAdapter through
        // BluetoothManager.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return BLE_ENABLE_STATE.BLE_ENABLE_FAILED;
            }
        }

        mBTAdapter = mBluetoothManager.getAdapter();
        if (mBTAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return BLE_ENABLE_STATE.BLE_ENABLE_FAILED;
        }
        if(!mBTAdapter.isEnabled()){
            Log.d(TAG, "### bluetooth havn't enabled, enable it. autoEnable: " + enable);
            if(enable) {
                mBTAdapter.enable();
            }
            else
                return BLE_ENABLE_STATE.BLE_ENABLE_MANUAL;
        }
        else
            Log.d(TAG, "### bluetooth have enabled. autoEnable: " + enable);
        return BLE_ENABLE_STATE.BLE_ENABLE_OK;
    }

    //bluetooth operate api
    private boolean connect(String address) {
        // Refuses an address that already has a client. The result only says that an attempt
        // started; the link itself is reported later through gattCallback.
        if (mBTAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        BluetoothGatt tGatt = mBTGattMap.get(address);
        if (tGatt != null) {
            Log.d(TAG, "!!!!###@ phone have connected the module, don't connect again. 111");

            return false;
        }

        final BluetoothDevice device = mBTAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }

        // The false argument makes this a direct connect attempt rather than a background
        // auto-connect. The client is stored before the link is up, so the address is blocked for
        // further connects until the disconnect callback removes it.
        BluetoothGatt newGatt = device.connectGatt(this, false, gattCallback);
        Log.d(TAG, "<><><> Trying to create a new connection, addr: " + address + " mBluetoothGatt: " + newGatt);
        mBTGattMap.put(address, newGatt);

        Log.d(TAG, "device.getBondState==" + device.getBondState());
        return true;
    }

    //disconnect to the device
    private void disconnect(String address) {
        // Only asks the remote side to disconnect. The cleanup runs later in the
        // STATE_DISCONNECTED branch of onConnectionStateChange.
        BluetoothGatt tGatt = mBTGattMap.get(address);
        if (mBTAdapter == null || tGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        tGatt.disconnect();
    }

    //average of the rssi values without the max and min
    public static int calcRssi(List<Integer> rssi){
        // Needs at least three readings, since the divisor is size minus 2; onReadRemoteRssi
        // always passes seven. The list is changed in place: one occurrence each of the max and
        // min values is removed. Example: seven readings of -60 give (-420 + 120) / 5 = -60 and
        // leave five entries.
        Integer max = rssi.get(0);
        Integer min = rssi.get(0);
        int src_len = rssi.size();
        int sum = 0;
        Integer temp;
        for (int i = 0; i < src_len; i ++) {
            temp = rssi.get(i);
            if(temp > max){
                max = temp;
            }
            if(temp < min){
                min = temp;
            }
            sum += temp;
        }
        // Integer division truncates toward zero, so -61.4 becomes -61.
        sum = (sum - max - min)/(src_len-2);
        //remove the max and min
        rssi.remove(max);
        rssi.remove(min);
        return sum;
    }

    /**
     * Results of initialize: no manager or adapter, adapter off with auto-enable refused, or ready
     * or enabling.
     */
    public enum BLE_ENABLE_STATE{
        BLE_ENABLE_FAILED,
        BLE_ENABLE_MANUAL,
        BLE_ENABLE_OK,
    };

    /**
     * Replaces the name filter outright; passing null turns name filtering off.
     * API_set_support_name, by contrast, ignores null.
     */
    public synchronized void API_set_supportName(String[] data){
        supportNames = data;
    }

    /**
     * This class posts CONNECTED, SERVICE_DISCOVER (also after each RSSI average), DISCONNECT and
     * DISCONNECT_ALL through on_connection_state_changed.
     */
    public enum BLE_STATE_TYPE{
        BLE_STATE_NONE,
        BLE_STATE_CONNECTING,
        BLE_STATE_CONNECTED,
        BLE_STATE_SERVICE_DISCOVER,
        BLE_STATE_DISCONNECT,
        BLE_STATE_DISCONNECT_ALL,
        BLE_STATE_END,
    };

    /**
     * Selects the deviceBean or deviceInfo table in API_DB_table_show and API_DB_table_delete.
     */
    public enum BLE_TABLE_TYPE{
        BLE_TABLE_NONE,
        BLE_TABLE_DBEAN,
        BLE_TABLE_DINFO,
        BLE_TABLE_END,
    };

    /**
     * This class posts only BLE_UPDATE_LIST_SCAN, once per newly reported device in a scan
     * session.
     */
    public enum BLE_UPDATE_LIST_TYPE{
        BLE_UPDATE_LIST_NONE,
        BLE_UPDATE_LIST_SCAN,
        BLE_UPDATE_LIST_CONNECTED,
        BLE_UPDATE_LIST_END,
    };

    /**
     * Chooses which centralCallback method a BleRunnable calls, and which constructor field
     * carries its payload.
     */
    public enum RUNNABLE_UPDATE_TYPE{
        RUNNABLE_UPDATE_NONE,
        RUNNABLE_UPDATE_STATE,
        RUNNABLE_UPDATE_LIST,
        RUNNABLE_UPDATE_DATA,
        RUNNABLE_UPDATE_SEND,
        RUNNABLE_UPDATE_END,
    };

    /**
     * Used three ways: as a row selector in API_DB_device_get_items and API_DB_table_delete, and
     * as the field selector in both API_DB_device_update overloads.
     */
    public enum TABLE_DBEAN_TYPE{
        TABLE_DBEAN_NONE,
        TABLE_DBEAN_SINGLE,
        TABLE_DBEAN_ALL,
        TABLE_DBEAN_SCAN,
        TABLE_DBEAN_CHOOSE,
        TABLE_DBEAN_DISCONNECT,
        TABLE_DBEAN_OPEN,
        TABLE_DBEAN_PWM,
        TABLE_DBEAN_CONNECTED,
        TABLE_DBEAN_UPDATE_NAME,
        TABLE_DBEAN_UPDATE_CHOOSE,
        TABLE_DBEAN_UPDATE_CHOOSE_ALL,
        TABLE_DBEAN_UPDATE_FLAG,
        TABLE_DBEAN_UPDATE_FLAG_ALL,
        TABLE_DBEAN_UPDATE_VER,
        TABLE_DBEAN_UPDATE_CONNECT,
        TABLE_DBEAN_UPDATE_CONNECT_ALL,
        TABLE_DBEAN_UPDATE_CNT,
        TABLE_DBEAN_UPDATE_RSSI,
        TABLE_DBEAN_UPDATE_OPEN,
        TABLE_DBEAN_UPDATE_PWM,
        TABLE_DBEAN_UPDATE_OPWM,
        TABLE_DBEAN_UPDATE_OPWM_ALL,
        TABLE_DBEAN_UPDATE_PRODUCT_ID,
        TABLE_DBEAN_UPDATE_CHARGE,
        TABLE_DBEAN_UPDATE_ALL,
        TABLE_DBEAN_END,
    };

    /**
     * Selects the deviceInfo columns written by API_DB_deviceInfo_update and the rows removed by
     * API_DB_table_delete.
     */
    public enum TABLE_DINFO_TYPE{
        TABLE_DINFO_NONE,
        TABLE_DINFO_NAME,
        TABLE_DINFO_CID,
        TABLE_DINFO_PID,
        TABLE_DINFO_PINDEX,
        TABLE_DINFO_SCTL,
        TABLE_DINFO_SINGLE,
        TABLE_DINFO_ALL,
        TABLE_DINFO_END,
    };

    public void API_register_BLE_callback(BLECallbackItem b){
        // Items without centralCallback or centralHandler are ignored, as are duplicates. Every
        // event is posted to the item's centralHandler, so callbacks run on that handler's thread.
        if(!mCallbackItems.contains(b) && b.centralCallback != null && b.centralHandler != null)
            mCallbackItems.add(b);
        Log.d(TAG, "API_register_BLE_callback:" + mCallbackItems.size());
    }

    /**
     * BleRunnable objects already posted to the removed item's handler still run after this call.
     */
    public void API_unregister_BLE_callback(BLECallbackItem b){
        if(mCallbackItems.contains(b))
            mCallbackItems.remove(b);
        Log.d(TAG, "API_unregister_BLE_callback:" + mCallbackItems.size());
    }

    /**
     * Deletes rows with isChoose 0 and sets flag 0 on rows with isChoose DEFAULT_FLAG, then scans.
     * Rows with isChoose 1 keep their flag, which API_DB_device_dump_choose uses to find stale
     * choices. Clearing mScanItems lets every device be reported again.
     */
    public void API_start_scan(){
        enterBackground = false;

        mScanItems.clear();
        //update the data
        Log.d(TAG, "### API_start_scan mScanning:" + mScanning + ", mBTAdapter:" + mBTAdapter + ", scanItems:" + mScanItems.size() + " connectItems:" + mConnectItems.size()
                + " enterBg:" + enterBackground);

        API_DB_table_delete(BLE_TABLE_TYPE.BLE_TABLE_DBEAN, TABLE_DBEAN_TYPE.TABLE_DBEAN_CHOOSE, TABLE_DINFO_TYPE.TABLE_DINFO_NONE, "");

        API_DB_device_update(TABLE_DBEAN_TYPE.TABLE_DBEAN_UPDATE_FLAG_ALL, "", "", 0, 0, 0, 0, 0, 0, 0, 0);

        reScan();
    }

    /**
     * Below API 24 a running scan is stopped and started again; from API 24 on, startLeScan is
     * called again without stopping. The disconnect callback calls this too, which turns scanning
     * back on even after API_stop_scan unless enterBackground is set.
     */
    public final void reScan() {
        if (mScanning) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                mBTAdapter.stopLeScan(scanCallback);
            }
            mBTAdapter.startLeScan(scanCallback);
        } else {
            mScanning = true;
            mBTAdapter.startLeScan(scanCallback);
        }
    }

    /**
     * mScanning is cleared before the adapter stops, so packets still being delivered are dropped
     * in onLeScan.
     */
    public void API_stop_scan(){
        Log.d(TAG, "### API_stop_scan mScanning:" + mScanning + ", mBTAdapter:" + mBTAdapter+ ", scanItems:" + mScanItems.size() + " connectItems:" + mConnectItems.size()
            + " enterBg:" + enterBackground);

        mScanning = false;
        mBTAdapter.stopLeScan(scanCallback);
    }

    /**
     *   operations on devices
     * */
    public static enum BLE_OPT_TYPE{
        /**
         * Connect one address or all chosen rows; disconnect one address, all connected addresses
         * with isChoose set to 0, or all connected addresses with isChoose set to 2 and no further
         * scanning.
         */
        BLE_OPT_NONE,
        BLE_OPT_CONNECT_SINGLE,
        BLE_OPT_CONNECT_CHOOSE,
        BLE_OPT_DISCONNECT_SINGLE,
        BLE_OPT_DISCONNECT_CHOOSE,
        BLE_OPT_DISCONNECT_CHOOSE_R,
        BLE_OPT_END,
    };


    //For add the connect & disconnect & get the current connected device
    public Boolean API_operate_device(BLE_OPT_TYPE optType, String btAddr){
        // Returns false only when nothing is scanned or connected; otherwise it returns true even
        // if nothing was done. The sets are copied first, because disconnect callbacks on another
        // thread remove entries while the loops run.
        Log.d(TAG, "### API_operate_device optType:" + optType + ", scanItems:" + mScanItems.size() + ", connectItems:" + mConnectItems.size() + " btAddr:" + btAddr);
        if(mScanItems.size() == 0 && mConnectItems.size() == 0)
            return false;
        Set<String> tmpScan = Collections.synchronizedSet(new HashSet<String>());
        tmpScan.addAll(mScanItems);
        Set<String> tmpConnect = Collections.synchronizedSet(new HashSet<String>());
        tmpConnect.addAll(mConnectItems);

        switch(optType) {
            // Posts one ConnectRunnable per chosen row while dump_links reports a free link.
            // connect() refuses any address that already has a client.
            case BLE_OPT_CONNECT_CHOOSE:
                //connect the isChoose == 1 device
                List<DeviceBean> chooseItems = API_DB_device_get_items(TABLE_DBEAN_TYPE.TABLE_DBEAN_CHOOSE, "");
                if(chooseItems != null && chooseItems.size() > 0){
                        for (DeviceBean db : chooseItems) {
                            if (API_DB_device_dump_links() > 0) {
                                pendingConnect = new ConnectRunnable(db.btAddr);
                                mHandler.postDelayed(pendingConnect, 10);
                            }
                            else {
                                Log.d(TAG, "### API_operate_device failed, maxLinks is " + mMaxLinks + ", has no dump link. ");
                            }
                        }
                }
                else {
                    Log.d(TAG, "### API_operate_device failed, maxLinks is " + mMaxLinks + ", has no choose devices.");
                }

                break;
            case BLE_OPT_CONNECT_SINGLE:
                    if(API_DB_device_dump_links() > 0){
                        pendingConnect = new ConnectRunnable(btAddr);
                        mHandler.postDelayed(pendingConnect, 10);
                    }
                    else {
                        Log.d(TAG, "### API_operate_device failed, maxLinks is " + mMaxLinks + ", has no dump link. ");
                    }
                break;
            // isChoose is set to 0 before each disconnect, so the disconnect callback deletes each
            // row instead of keeping it.
            case BLE_OPT_DISCONNECT_CHOOSE:
                for (String address : tmpConnect) {
                    API_DB_device_update(TABLE_DBEAN_TYPE.TABLE_DBEAN_UPDATE_CHOOSE, address, "", 0, 0, 0, 0, 0, 0, 0, 0);
                    BluetoothGatt tGatt = mBTGattMap.get(address);
                    if (tGatt != null) {
                        tGatt.disconnect();
                    }
                    else{
                        Log.d(TAG, "!!!error!!! BLE_OPT_DISCONNECT_CHOOSE addr:" + btAddr);
                    }
                }
                break;
            // isChoose 2 survives the disconnect callback and is turned back into 1 there.
            // Scanning is stopped and enterBackground blocks the automatic rescan; the next
            // API_start_scan finds the devices again and reconnects them.
            case BLE_OPT_DISCONNECT_CHOOSE_R:
                enterBackground = true;
                //disconnect_choose_reset
                API_stop_scan();
                for (String address : tmpConnect) {
                    //change the state
                    API_DB_device_update(TABLE_DBEAN_TYPE.TABLE_DBEAN_UPDATE_CHOOSE, address, "", 2, 0, 0, 0, 0, 0, 0, 0);
                    BluetoothGatt tGatt = mBTGattMap.get(address);
                    if (tGatt != null) {
                        tGatt.disconnect();
                    }
                    else{
                        Log.d(TAG, "!!!error!!! BLE_OPT_DISCONNECT_CHOOSE_R addr:" + btAddr);
                    }
                }
                break;
            case BLE_OPT_DISCONNECT_SINGLE:
                // Clearing isChoose first makes the disconnect callback delete the row. An address
                // that is not among the connected ones is cleaned up directly by
                // disconAbnormalDevice.
                Boolean abFlag = false;
                API_DB_device_update(TABLE_DBEAN_TYPE.TABLE_DBEAN_UPDATE_CHOOSE, btAddr, "", 0, 0, 0, 0, 0, 0, 0, 0);
                for (String address : tmpConnect) {
                    if (TextUtils.equals(address, btAddr)) {
                        BluetoothGatt tGatt = mBTGattMap.get(btAddr);
                        if (tGatt != null) {
                            Log.d(TAG, "API_operate_device BLE_OPT_DISCONNECT_SINGLE stage1 find target:" + btAddr + ", start to disconnect it.");
                            //disconnect
                            tGatt.disconnect();
                        }
                        else {
                            Log.d(TAG, "!!!error!!! BLE_OPT_DISCONNECT_SINGLE 111 addr:" + btAddr);
                        }
                        abFlag = true;
                        break;
                    }
                }

                if(!abFlag){  //deal disconnect abnormal disconnect device
                    abFlag = disconAbnormalDevice(btAddr);
                    if(!abFlag){
                        Log.d(TAG, "!!!error!!! BLE_OPT_DISCONNECT_SINGLE 222 addr:" + btAddr);
                    }
                }

                break;
            default:
                break;
        }

        return true;
    }

    private boolean disconAbnormalDevice(String btAddr) {
        // Removes a device without waiting for the disconnect callback, which close() stops. The
        // address leaves mScanItems, mConnectItems and the write and RSSI maps, its row is
        // deleted, and any client is disconnected, closed and dropped.
        // Callbacks always get BLE_STATE_DISCONNECT; the result only tells whether a client
        // existed.
        Boolean ret = false;

        //delete from db & scanList
        mScanItems.remove(btAddr);
        mConnectItems.remove(btAddr);
        mBTWriteCharaMap.remove(btAddr);
        mRssiMap.remove(btAddr);

        API_DB_table_delete(BLE_TABLE_TYPE.BLE_TABLE_DBEAN, TABLE_DBEAN_TYPE.TABLE_DBEAN_SINGLE, TABLE_DINFO_TYPE.TABLE_DINFO_NONE, btAddr);

        BluetoothGatt tGatt = mBTGattMap.get(btAddr);
        if (tGatt != null) {
            Log.d(TAG, "disconAbnormalDevice find target:" + btAddr + ", start to disconnect it.");
            //disconnect
            tGatt.disconnect();
            tGatt.close();
            mBTGattMap.remove(btAddr);
            ret = true;
        }
        else {
            Log.d(TAG, "disconAbnormalDevice doesn't find target:" + btAddr + ", delete reference data.");
            ret = false;
        }
        for (BLECallbackItem obj : mCallbackItems) {
            BleRunnable b = new BleRunnable(RUNNABLE_UPDATE_TYPE.RUNNABLE_UPDATE_STATE, obj, BLE_STATE_TYPE.BLE_STATE_DISCONNECT, btAddr);
            obj.centralHandler.postDelayed(b, 1);
        }

        return ret;
    }

    public static enum SEND_DATA_TYPE{
        /**
         * SEND_DATA_SINGLE queues one entry for btAddr; SEND_DATA_ALL queues one entry per
         * connected row.
         */
        SEND_DATA_NONE,
        SEND_DATA_SINGLE,
        SEND_DATA_ALL,
        SEND_DATA_END,
    };

    //send the data based on the send type
    public synchronized Boolean API_send_data(SEND_DATA_TYPE sendType, String btAddr, byte[] data){

        // Only queues data; sending happens later in sendRunnable. It needs mConnected and 1 to 20
        // bytes. true means these checks passed; an unsupported sendType is only logged. Example:
        // a 21-byte array returns false and queues nothing.
        Log.d(TAG, "API_send_data sendType:" + sendType + " btAddr:" + btAddr + " data:" + BLEUtil.byte2HexStr(data));

        if(!mConnected) {
            Log.d(TAG, "API_send_data btAddr:" + btAddr + " failed, app is disconnect.");
            return false;
        }

        if(data == null || data.length == 0 || data.length > 20){
            Log.d(TAG, "API_send_data btAddr:" + btAddr + " failed, data is invalid.");
            return false;
        }

        if(SEND_DATA_TYPE.SEND_DATA_SINGLE == sendType){
            if (btAddr == null || btAddr.equals("")) {
                Log.d(TAG, "API_send_data failed btAddr is null or empty.");
                return false;
            }

            SendBuffer buffer = new SendBuffer();
            buffer.len = data.length;
            buffer.btAddr = btAddr;
            // The data is copied into the entry's own buffer, so the caller may reuse its array
            // after this returns.
            System.arraycopy(data, 0, buffer.buffer, 0, data.length);
            sendQueue.add(buffer);
        }
        else if(SEND_DATA_TYPE.SEND_DATA_ALL == sendType){
            // SEND_DATA_ALL queues one entry per row with isConnected 1, none when get_items
            // gives null; btAddr is not used.
            List<DeviceBean> items = API_DB_device_get_items(TABLE_DBEAN_TYPE.TABLE_DBEAN_CONNECTED, "");
            SendBuffer buffer;
            for(DeviceBean obj : items == null ? new ArrayList<DeviceBean>() : items){
                buffer = new SendBuffer();
                buffer.len = data.length;
                buffer.btAddr = obj.btAddr;
                System.arraycopy(data, 0, buffer.buffer, 0, data.length);
                sendQueue.add(buffer);
            }
        }
        else{
            Log.d(TAG, "API_send_data failed sendType:" + sendType + " is invalid.");
        }

        return true;
    }

    /**
     * Queues one entry per connected row, picked by the row's ver: data1 for ver 0, data2 for ver
     * 1; any other ver is logged and skipped. Example: two connected rows with ver 0 and ver 1 get
     * data1 and data2. Both arrays must be 1 to 20 bytes, or nothing is queued.
     */
    public synchronized Boolean API_send_data_fix1(byte[] data1, byte[] data2){
        Log.d(TAG, "API_send_data_fix1 data1:" + BLEUtil.byte2HexStr(data1) + " data2:" + BLEUtil.byte2HexStr(data2));
        if(!mConnected) {
            Log.d(TAG, "API_send_data_fix1 failed, app is disconnect.");
            return false;
        }

        if(data1 == null || data1.length == 0 || data1.length > 20){
            Log.d(TAG, "API_send_data_fix1 failed, data1 is invalid.");
            return false;
        }

        if(data2 == null || data2.length == 0 || data2.length > 20){
            Log.d(TAG, "API_send_data_fix1 failed, data2 is invalid.");
            return false;
        }

        List<DeviceBean> items = API_DB_device_get_items(TABLE_DBEAN_TYPE.TABLE_DBEAN_CONNECTED, "");
        SendBuffer buffer;
        for(DeviceBean obj : items == null ? new ArrayList<DeviceBean>() : items){
            buffer = new SendBuffer();
            if(0 == obj.ver){
                buffer.len = data1.length;
                buffer.btAddr = obj.btAddr;
                System.arraycopy(data1, 0, buffer.buffer, 0, data1.length);
                sendQueue.add(buffer);
            }
            else if(1 == obj.ver){
                buffer.len = data2.length;
                buffer.btAddr = obj.btAddr;
                System.arraycopy(data2, 0, buffer.buffer, 0, data2.length);
                sendQueue.add(buffer);
            }
            else{
                Log.d(TAG, "API_send_data_fix1 failed, device: " + obj.btAddr + " isn't support, ver: " + obj.ver);
            }
        }

        return true;
    }

    /**
     * Only one repeat job is held at a time; starting a new one removes the old one from this
     * handler.
     */
    private static Handler repeatHandler = new Handler();
    private static RepeatRunnable repeatRunnable = null;

    /**
     * Each run first reschedules itself 1000 ms later while ++cnt is at most repeatNum, then
     * queues the data. Example with num 3: runs at 10, 1010 and 2010 ms queue data, and the run at
     * 3010 ms finds cnt 4 and ends, giving three sends.
     */
    public final class RepeatRunnable implements Runnable {
        String btAddr;
        byte[] data;
        int repeatNum;
        int cnt;

        public RepeatRunnable(String btAddr, byte[] data, int num) {
            this.btAddr = btAddr;
            this.data = data;
            repeatNum = num;
            this.cnt = 0;
        }

        @Override
        public final void run() {
            // Stops the job for good once no device is connected; it does not resume after a
            // reconnect.
            if(!mConnected) {
                Log.d(TAG, "#### repeatRunnable failed. Haven't connected to device");
                repeatRunnable = null;
                return;
            }

            if(++this.cnt <= repeatNum) {
                //the repeat msg every 1000ms
                repeatHandler.postDelayed(this, 1000);
            }
            else{
                this.cnt = 0;
                repeatRunnable = null;
                return;
            }

            if(data != null && btAddr != null && !btAddr.equals("") ) {
                Log.d(TAG, "#### repeatRunnable data: " + BLEUtil.bytesToHexString(data) + " btAddr:" + btAddr + " cnt:" + cnt + " num:" + repeatNum);
                API_send_data(SEND_DATA_TYPE.SEND_DATA_SINGLE, btAddr, data);
            }
            else{
                Log.d(TAG, "#### repeatRunnable failed. data: " + data + " btAddr:" + btAddr + " cnt:" + cnt + " num:" + repeatNum);
            }
        }
    }

    /**
     * Replaces any running repeat job. The first send is queued after 10 ms, then one per second.
     */
    public synchronized Boolean API_send_data_repeat(String btAddr, byte[] data, int num){

        if(data == null || btAddr == null || btAddr.equals("") || num <= 0){
            Log.d(TAG, "API_send_data_repeat failed. btAddr:" + btAddr + " data:" + data + " num: " + num);
            return false;
        }

        if(!mConnected){
            Log.d(TAG, "API_send_data_repeat failed, haven't connected to device. btAddr:" + btAddr + " data:" + BLEUtil.byte2HexStr(data) + " num: " + num);
            return false;
        }

        if(repeatRunnable != null)
            repeatHandler.removeCallbacks(repeatRunnable);
        repeatRunnable = new RepeatRunnable(btAddr, data, num);
        repeatHandler.postDelayed(repeatRunnable, 10);

        return true;
    }

    /**
     * Called when the last device disconnects, so no repeat job keeps queueing data while nothing
     * is connected.
     */
    public synchronized void API_reset_data_repeat(){
        if(repeatRunnable != null) {
            Log.d(TAG, "API_reset_data_repeat");
            repeatHandler.removeCallbacks(repeatRunnable);
            repeatRunnable = null;
        }
    }

    public Boolean API_get_connect_state() {
        Log.d(TAG, "API_get_connect_state mConnected:" + mConnected);
        return mConnected;
    }

    //insert a scanned device into the db
    public synchronized Boolean API_DB_device_insert_item(DeviceBean item) {
        // For an address already in the table, only flag 1 (and isChoose 1 under autoConnect) is
        // written, and false is returned. The insert's argument order must match the deviceBean
        // column order, with null first for the id.
        if(API_DB_device_is_item_exist(item.btAddr)) {
            //saved to the DB if it's choose
            Log.d(TAG, "### API_DB_device_insert_item addr:" + item.btAddr + " name:" + item.name + " ret: false autoConnect: " + autoConnect);
            if(autoConnect){
                API_DB_device_update(TABLE_DBEAN_TYPE.TABLE_DBEAN_UPDATE_CHOOSE, item.btAddr, "", 1, 0, 0, 0, 0, 0, 0, 0);
            }
            API_DB_device_update(TABLE_DBEAN_TYPE.TABLE_DBEAN_UPDATE_FLAG, item.btAddr, "", 0, 0, 0, 0, 0, 0, 1, 0);
            return false;
        }

        db = dbHelper.getWritableDatabase();
        Object[] args = {item.btAddr, item.name, item.isChoose, item.isConnected, item.cnt, item.rssi, item.isOPen, item.pwm, item.flag, item.ver, item.productId, item.isCharge};
        db.execSQL("insert into deviceBean values(null,?,?,?,?,?,?,?,?,?,?,?,?)", args);
        db.close();
        Log.d(TAG, "### API_DB_device_insert_item addr:" + item.btAddr + " name:" + item.name + " flag:" + item.flag + " ret: true");

        return true;
    }

    /**
     * True when any row has isConnected 1. The disconnect callback uses this to choose between
     * BLE_STATE_DISCONNECT and BLE_STATE_DISCONNECT_ALL.
     */
    private synchronized Boolean API_DB_device_is_connect_exist() {
        Boolean ret = false;
        db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query("deviceBean", new String[]{"isConnected"}, "isConnected=?", new String[]{"1"}, null, null, null);
        if(null == cursor){
            db.close();
            Log.d(TAG, "### API_DB_device_is_connect_exist false, curson is null.");
            return false;
        }
        int cnt = cursor.getCount();
        if(cnt == 0)
            ret = false;
        else
            ret = true;
        Log.d(TAG, "### API_DB_device_is_connect_exist cnt:" + cnt + " ret:" + ret);
        cursor.close();
        db.close();
        return ret;
    }

    /**
     * True when any row has isOPen 1.
     */
    public synchronized Boolean API_DB_device_isOpen_exist() {
        Boolean ret = false;
        db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query("deviceBean", new String[]{"isOPen"}, "isOPen=?", new String[]{"1"}, null, null, null);
        if(null == cursor){
            db.close();
            Log.d(TAG, "### API_DB_device_isOpen_exist false, curson is null.");
            return false;
        }
        int cnt = cursor.getCount();
        if(cnt == 0)
            ret = false;
        else
            ret = true;
        Log.d(TAG, "### API_DB_device_isOpen_exist cnt:" + cnt + " ret:" + ret);
        cursor.close();
        db.close();
        return ret;
    }
    //check whether any device differs from the given open state or pwm
    public synchronized Boolean API_DB_device_none_pwm_exist(int open, int pwm) {
        // True when any row differs in isOPen or pwm from the given values. Example: open 1 and
        // pwm 50 return true if any row has isOPen 0 or a pwm other than 50; the ordering does not
        // change the count.
        String str1 = String.valueOf(open);
        String str2 = String.valueOf(pwm);

        Boolean ret = false;
        db = dbHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery("select * from deviceBean where isOPen !=? or pwm !=? order by isConnected desc, btAddr asc", new String[]{str1, str2});
        if(null == cursor){
            db.close();
            Log.d(TAG, "### API_DB_none_pwm_exist false, curson is null. state:" + open + " pwm:" + pwm);
            return false;
        }
        int cnt = cursor.getCount();
        if(cnt == 0)
            ret = false;
        else
            ret = true;
        Log.d(TAG, "### API_DB_none_pwm_exist cnt:" + cnt + " ret:" + ret);
        cursor.close();
        db.close();
        return ret;
    }

    //return the number of free links
    private synchronized int API_DB_device_dump_links(){
        // Free links are mMaxLinks minus the rows with isConnected 1. Example: mMaxLinks 4 and
        // three connected rows give 1. The result is negative after mMaxLinks is lowered below the
        // connected count, and callers connect only when it is above 0.
        db = dbHelper.getWritableDatabase();
        Cursor cursor = null;
        cursor = db.query("deviceBean", new String[]{"isConnected"}, "isConnected=?", new String[]{"1"}, null, null, null);
        if(null == cursor){
            db.close();
            Log.d(TAG, "### API_DB_device_dump_links failed, curson is null.");
            return 0;
        }
        int num = cursor.getCount();
        int dump = mMaxLinks - num;
        cursor.close();
        db.close();
        Log.d(TAG, "### API_DB_device_dump_links maxLinks:" + mMaxLinks + ", used links:" + num + ", dump links:" + dump);
        return dump;
    }

    /**
     * Takes effect at the next free-link or choose check; existing links are not closed.
     */
    public synchronized void API_set_max_links(int num){
        Log.d(TAG, "### API_set_max_links: " + num);
        mMaxLinks = num;
    }

    public synchronized int API_get_max_links(){
        Log.d(TAG, "### API_get_max_links: " + mMaxLinks);
        return mMaxLinks;
    }

    /**
     * Counts rows with isConnected 1. It can differ from mBTGattMap, whose entries are added
     * before a link is up.
     */
    public synchronized int API_DB_device_connected_num() {
        db = dbHelper.getWritableDatabase();
        Cursor cursor = null;
        cursor = db.query("deviceBean", new String[]{"isConnected"}, "isConnected=?", new String[]{"1"}, null, null, null);
        if(null == cursor){
            db.close();
            Log.d(TAG, "### API_DB_device_connected_num failed, curson is null.");
            return 0;
        }
        int num = cursor.getCount();
        cursor.close();
        db.close();
        Log.d(TAG, "### API_DB_device_connected_num: " + num);
        return num;
    }

    //check if need delete the abnormal choose device, return the dump chooses
    public synchronized int API_DB_device_dump_choose(){
        db = dbHelper.getWritableDatabase();
        Cursor cursor = null;
        cursor = db.query("deviceBean", null, "isChoose=?", new String[]{"1"}, null, null, "btAddr");
        if(null == cursor){
            db.close();
            Log.d(TAG, "### API_DB_device_dump_choose failed, curson is null.");
            return 0;
        }
        int num = cursor.getCount();
        // Free choose slots are mMaxLinks minus rows with isChoose 1, returned while any is free.
        // With no slot free, if a chosen row has flag 0 (not seen since flags were reset), the
        // first by address is removed through disconAbnormalDevice and 1 is returned. Example:
        // mMaxLinks 4, four chosen rows, one with flag 0: that row is deleted and 1 returned. If
        // all four have flag 1, 0 is returned and choosing another device is refused.
        int dump = mMaxLinks - num;
        DeviceBean item;
        while (dump <= 0 && cursor.moveToNext()) {
            item = new DeviceBean();
            item.btAddr = cursor.getString(cursor.getColumnIndex("btAddr"));
            item.isChoose = cursor.getInt(cursor.getColumnIndex("isChoose"));
            item.flag = cursor.getInt(cursor.getColumnIndex("flag"));
            if(1 == item.isChoose && item.flag == 0){
                Log.d(TAG, "!!!attention!!! find dump device, isChoose is 1, flag is 0, delete it for new device select.");
                // This runs inside API_DB_device_update's choose check, so the released slot goes
                // to the row being chosen. The stale device's client is also closed, and
                // BLE_STATE_DISCONNECT is posted for it.
                disconAbnormalDevice(item.btAddr);
                //one choose has been released
                dump = 1;
                break;
            }
        }
        cursor.close();
        db.close();
        Log.d(TAG, "### API_DB_device_dump_choose maxLinks:" + mMaxLinks + ", used chooses:" + num + ", dump chooses:" + dump);
        return dump;
    }

    /**
     * Counts rows with the address. Concatenation turns a null address into the text "null".
     */
    public synchronized Boolean API_DB_device_is_item_exist(String btAddr) {
        Boolean ret = false;
        db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query("deviceBean", new String[]{"btAddr"}, "btAddr=?", new String[]{"" + btAddr}, null, null, null);
        if(null == cursor){
            db.close();
            Log.d(TAG, "### API_DB_device_is_item_exist false, addr:" + btAddr + ". curson is null.");
            return false;
        }
        int cnt = cursor.getCount();
        if(cnt == 0)
            ret = false;
        else
            ret = true;
        Log.d(TAG, "### API_DB_device_is_item_exist addr:" + btAddr + " cnt:" + cnt + " ret:" + ret);
        cursor.close();
        db.close();
        return ret;
    }

    /**
     * Returns null both when the query fails and when no row matches, so callers must check for
     * null. A type outside the five handled ones also gives null. productId and isCharge are not
     * read into the items.
     */
    public synchronized List<DeviceBean> API_DB_device_get_items(TABLE_DBEAN_TYPE itemType, String btAddr) {
        Cursor cursor = null;
        db = dbHelper.getWritableDatabase();
        List<DeviceBean> items = new ArrayList<>();
        switch (itemType){
            case TABLE_DBEAN_SINGLE:
                cursor = db.query("deviceBean", null, "btAddr=?", new String[]{"" + btAddr}, null, null, "btAddr");
                break;
            case TABLE_DBEAN_CHOOSE:
                cursor = db.query("deviceBean", null, "isChoose=?", new String[]{"1"}, null, null, "btAddr");
                break;
            case TABLE_DBEAN_DISCONNECT:
                cursor = db.query("deviceBean", null, "isConnected=?", new String[]{"0"}, null, null, "btAddr");
                break;
            case TABLE_DBEAN_SCAN:
                cursor = db.rawQuery("select * from deviceBean where flag =?  order by isConnected desc, btAddr asc", new String[]{"1"});
                break;
            case TABLE_DBEAN_CONNECTED:
                //select all the isConnected exist devices
                cursor = db.query("deviceBean", null, "isConnected=?", new String[]{"1"}, null, null, "btAddr");
                break;
            default:
                break;
        }
        if(cursor == null){
            db.close();
            Log.d(TAG, "### API_DB_device_get_items failed, itemType:" + itemType + ", addr:" + btAddr);
            return null;
        }
        int cnt = cursor.getCount();
        if(cnt == 0){
            cursor.close();
            db.close();
            Log.d(TAG, "### API_DB_device_get_items:" + itemType + ", addr:" + btAddr + " items: 0");
            return null;
        }

        DeviceBean item;
        while (cursor.moveToNext()) {
            item = new DeviceBean();
            item.btAddr = cursor.getString(cursor.getColumnIndex("btAddr"));
            item.name = cursor.getString(cursor.getColumnIndex("name"));
            item.isChoose = cursor.getInt(cursor.getColumnIndex("isChoose"));
            item.isConnected = cursor.getInt(cursor.getColumnIndex("isConnected"));
            item.cnt = cursor.getInt(cursor.getColumnIndex("cnt"));
            item.rssi = cursor.getInt(cursor.getColumnIndex("rssi"));

            item.isOPen = cursor.getInt(cursor.getColumnIndex("isOPen"));
            item.pwm = cursor.getInt(cursor.getColumnIndex("pwm"));
            item.flag = cursor.getInt(cursor.getColumnIndex("flag"));
            item.ver = cursor.getInt(cursor.getColumnIndex("ver"));
            items.add(item);
        }
        cursor.close();
        db.close();
        Log.d(TAG, "### API_DB_device_get_items:" + itemType + " addr:" + btAddr + " items:" + items.size());
        return items;
    }


    /**
     * Overwrites only the columns chosen by dataType. Other types return true without writing:
     * NONE through CONNECTED, and PRODUCT_ID, which belongs to the other overload.
     */
    public synchronized Boolean API_DB_device_update(TABLE_DBEAN_TYPE dataType, String btAddr, String name, int chooseState, int connectState, int cnt, int rssi, int ledState, int pwm, int flag, int ver) {
        Log.d(TAG, "### API_DB_device_update enter itemType:" + dataType + " btAddr:" + btAddr + " name:" + name + " isChoose:" + chooseState + " isConnected:" + connectState
                + " cnt:" + cnt + " rssi:"+ rssi + " isOpen:" + ledState + " pwm:" + pwm + " flag:" + flag);
        //adjust for check the chooselimit; a row that is already chosen keeps its slot
        if(TABLE_DBEAN_TYPE.TABLE_DBEAN_UPDATE_CHOOSE == dataType && 1 == chooseState
                && !(API_DB_device_is_item_exist(btAddr) && 1 == API_DB_device_get_items(TABLE_DBEAN_TYPE.TABLE_DBEAN_SINGLE, btAddr).get(0).isChoose)){
            // Choosing a new row needs a free choose slot. Example: with mMaxLinks 4 and four
            // chosen rows, API_DB_device_dump_choose may free one by deleting a row with flag 0;
            // otherwise it returns 0 and the update is refused.
            int canChooseNum = API_DB_device_dump_choose();
            if(0 == canChooseNum){
                Log.d(TAG, "### API_DB_device_update exit1 itemType:" + dataType + " failed, dump chooses is 0");
                return false;
            }
        }

        // Table-wide types skip the address check. A per-address type with an unknown address
        // returns false without opening the database.
        if(TABLE_DBEAN_TYPE.TABLE_DBEAN_UPDATE_CNT != dataType && TABLE_DBEAN_TYPE.TABLE_DBEAN_UPDATE_OPWM_ALL != dataType && TABLE_DBEAN_TYPE.TABLE_DBEAN_UPDATE_CONNECT_ALL != dataType
            && TABLE_DBEAN_TYPE.TABLE_DBEAN_UPDATE_FLAG_ALL != dataType
                && TABLE_DBEAN_TYPE.TABLE_DBEAN_UPDATE_CHOOSE_ALL != dataType
                && !API_DB_device_is_item_exist(btAddr)){
            Log.d(TAG, "### API_DB_device_update exit2 itemType:" + dataType + " btAddr:" + btAddr + " name:" + name + " isChoose:" + chooseState + " isConnected:" + connectState
                    + " cnt:" + cnt + " rssi:"+ rssi + " isOPen:" + ledState + " pwm:" + pwm + " flag:" + flag + " failed.");
            return false;
        }

        db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        switch (dataType){
            case TABLE_DBEAN_UPDATE_NAME:
                values.put("name", name);
                break;
            case TABLE_DBEAN_UPDATE_CHOOSE:
                values.put("isChoose", "" + chooseState);
                break;
            case TABLE_DBEAN_UPDATE_CHOOSE_ALL:
                values.put("isChoose", "0");
                break;
            case TABLE_DBEAN_UPDATE_FLAG:
            case TABLE_DBEAN_UPDATE_FLAG_ALL:
                values.put("flag", "" + flag);
                break;
            case TABLE_DBEAN_UPDATE_VER:
                values.put("ver", "" + ver);
                break;
            case TABLE_DBEAN_UPDATE_CONNECT:
                values.put("isConnected", "" + connectState);
                break;
            case TABLE_DBEAN_UPDATE_CONNECT_ALL:
                values.put("isConnected", "" + connectState);
                values.put("flag", "" + flag);
                break;
            case TABLE_DBEAN_UPDATE_CNT:
                values.put("cnt", "" + cnt);
                break;
            case TABLE_DBEAN_UPDATE_CHARGE:
                values.put("isOPen", String.valueOf(ledState));
                values.put("pwm", "" + pwm);
                values.put("isCharge", "" + pwm);
                break;
            case TABLE_DBEAN_UPDATE_RSSI:
                values.put("rssi", "" + rssi);
                break;
            case TABLE_DBEAN_UPDATE_OPEN:
                values.put("isOPen", "" + ledState);
                break;
            case TABLE_DBEAN_UPDATE_PWM:
                values.put("pwm", "" + pwm);
                break;
            case TABLE_DBEAN_UPDATE_OPWM:
            case TABLE_DBEAN_UPDATE_OPWM_ALL:
                values.put("isOPen", "" + ledState);
                values.put("pwm", "" + pwm);
                break;
            case TABLE_DBEAN_UPDATE_ALL:
                values.put("name", name);
                values.put("isChoose", "" + chooseState);
                values.put("isConnected", "" + connectState);
                values.put("cnt", "" + cnt);
                values.put("rssi", "" + rssi);
                break;
            default:
                break;
        }

        // The row filter depends on the type: CNT and CONNECT_ALL change every row, OPWM_ALL only
        // connected rows, FLAG_ALL rows with isChoose DEFAULT_FLAG, CHOOSE_ALL rows with isChoose
        // 1, and every other type the row for btAddr.
        if(values.size() > 0){
            if(TABLE_DBEAN_TYPE.TABLE_DBEAN_UPDATE_CNT == dataType || TABLE_DBEAN_TYPE.TABLE_DBEAN_UPDATE_CONNECT_ALL == dataType ){
                db.update("deviceBean", values, null, null);
            }
            else if(TABLE_DBEAN_TYPE.TABLE_DBEAN_UPDATE_OPWM_ALL == dataType){
                db.update("deviceBean", values, "isConnected =? ", new String[]{String.valueOf(1)});
            }
            else if(TABLE_DBEAN_TYPE.TABLE_DBEAN_UPDATE_FLAG_ALL == dataType){
                db.update("deviceBean", values, "isChoose =? ", new String[]{"" + BLEDeviceManager.DEFAULT_FLAG});
            }
            else if(TABLE_DBEAN_TYPE.TABLE_DBEAN_UPDATE_CHOOSE_ALL == dataType){
                db.update("deviceBean", values, "isChoose =? ", new String[]{"" + 1});
            }
            else {
                db.update("deviceBean", values, "btAddr =? ", new String[]{btAddr});
            }
        }
        db.close();
        Log.d(TAG, "### API_DB_device_update exit3 itemType:" + dataType + " btAddr:" + btAddr + " name:" + name + " isChoose:" + chooseState + " isConnected:" + connectState
                + " cnt:" + cnt + " rssi:"+ rssi + " isOPen:" + ledState + " pwm:" + pwm + " flag:" + flag + " ret:true");
        return true;
    }

    /**
     * Writes isOPen, pwm and isCharge for TABLE_DBEAN_UPDATE_CHARGE, or productId for
     * TABLE_DBEAN_UPDATE_PRODUCT_ID. Any other type returns true without a change, and an unknown
     * address returns false.
     */
    public synchronized Boolean API_DB_device_update(TABLE_DBEAN_TYPE dataType, String btAddr, int ledState, int pwm, int productId, int isCharge) {
        Log.d(TAG, "### API_DB_device_update enter itemType:" + dataType + " btAddr:" + btAddr + " productId:" + productId + " isCharge:" + isCharge);
        if(!API_DB_device_is_item_exist(btAddr)){
            Log.d(TAG, "### API_DB_device_update exit1 itemType:" + dataType + " btAddr:" + btAddr + " productId:" + productId + " isCharge:" + isCharge);
            return false;
        }

        db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        switch (dataType){
            case TABLE_DBEAN_UPDATE_CHARGE:
                values.put("isOPen", "" + ledState);
                values.put("pwm", "" + pwm);
                values.put("isCharge", "" + isCharge);
                break;
            case TABLE_DBEAN_UPDATE_PRODUCT_ID:
                values.put("productId", productId);
                break;
            default:
                break;
        }

        if(values.size() > 0){
            db.update("deviceBean", values, "btAddr =? ", new String[]{btAddr});
        }
        db.close();
        Log.d(TAG, "### API_DB_device_update exit2 itemType:" + dataType + " btAddr:" + btAddr + " productId:" + productId + " isCharge:" + isCharge);
        return true;
    }


    /**
     * True when some row with the given productId is connected and has isCharge 0. Rows of other
     * products, and disconnected rows, never count.
     */
    public synchronized Boolean API_DB_is_no_charge_exist(int productId) {
        Cursor cursor = null;
        db = dbHelper.getWritableDatabase();

        cursor = db.query("deviceBean", null, "productId=?", new String[]{"" + productId}, null, null, null);
        if (cursor == null) {
            db.close();
            return false;
        }

        Boolean ret = false;
        if(cursor.getCount() == 0){
            ret = false;
        }
        else{
            ret = false;
            while (cursor.moveToNext()) {
                final int isCharge = cursor.getInt(cursor.getColumnIndex("isCharge"));
                final int isConnect = cursor.getInt(cursor.getColumnIndex("isConnected"));
                if(isCharge == 0 && 1 == isConnect){
                    ret = true;
                    break;
                }
            }
        }
        cursor.close();
        db.close();
        return ret;
    }


    /**
     * Checks the deviceInfo table, which keeps names and product fields apart from the deviceBean
     * rows.
     */
    public synchronized Boolean API_DB_deviceInfo_is_item_exist(String btAddr) {
        Boolean ret = false;
        db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query("deviceInfo", new String[]{"btAddr"}, "btAddr=?", new String[]{"" + btAddr}, null, null, null);
        if(null == cursor){
            db.close();
            Log.d(TAG, "### API_DB_deviceInfo_is_item_exist false, addr:" + btAddr + ". curson is null.");
            return false;
        }
        int cnt = cursor.getCount();
        if(cnt == 0)
            ret = false;
        else
            ret = true;
        Log.d(TAG, "### API_DB_deviceInfo_is_item_exist addr:" + btAddr + " cnt:" + cnt + " ret:" + ret);
        cursor.close();
        db.close();
        return ret;
    }

    /**
     * Returns false without writing if the address already has a row. The argument order must
     * match the deviceInfo column order, with null first for the id.
     */
    public synchronized Boolean API_DB_deviceInfo_insert_item(DeviceInfo item) {
        if(API_DB_deviceInfo_is_item_exist(item.btAddr)) {
            Log.d(TAG, "### API_DB_deviceInfo_insert_item addr:" + item.btAddr + " deviceName:" + item.name
                    + " companyId:" + item.companyId + " productId:" + item.productId + " productIndex:" + item.productIndex + " singleCtl:" + item.singleCtl + " ret: false");
            return false;
        }

        db = dbHelper.getWritableDatabase();
        Object[] args = {item.btAddr, item.name, item.companyId, item.productId, item.productIndex, item.singleCtl};
        db.execSQL("insert into deviceInfo values(null,?,?,?,?,?,?)", args);
        db.close();
        Log.d(TAG, "### API_DB_deviceInfo_insert_item addr:" + item.btAddr + " deviceName:" + item.name
                + " companyId:" + item.companyId + " productId:" + item.productId + " productIndex:" + item.productIndex + " singleCtl:" + item.singleCtl + " ret: true");
        return true;
    }

    /**
     * Returns null unless exactly one row exists for the address. The scan callback then falls
     * back to the advertised name.
     */
    public synchronized DeviceInfo API_DB_deviceInfo_get_item(String btAddr) {
        if(!API_DB_deviceInfo_is_item_exist(btAddr)){
            Log.d(TAG, "### API_DB_deviceInfo_get_item addr:" + btAddr + " failed, item isn't exist.");
            return null;
        }

        Cursor cursor = null;
        db = dbHelper.getWritableDatabase();

        cursor = db.query("deviceInfo", null, "btAddr=?", new String[]{"" + btAddr}, null, null, null);
        if(null == cursor){
            db.close();
            Log.d(TAG, "### API_DB_deviceInfo_get_item failed, addr:" + btAddr + ". curson is null.");
            return null;
        }

        if(1 != cursor.getCount()) {
            Log.d(TAG, "### API_DB_deviceInfo_get_item addr:" + btAddr + " failed, item numbers abnormal:" + cursor.getCount());
            cursor.close();
            db.close();
            return null;
        }

        DeviceInfo item = new DeviceInfo();
        while (cursor.moveToNext()) {
            item.btAddr = cursor.getString(cursor.getColumnIndex("btAddr"));
            item.name = cursor.getString(cursor.getColumnIndex("name"));
            item.companyId = cursor.getInt(cursor.getColumnIndex("companyId"));
            item.productId = cursor.getInt(cursor.getColumnIndex("productId"));
            item.productIndex = cursor.getInt(cursor.getColumnIndex("productIndex"));
            item.singleCtl = cursor.getInt(cursor.getColumnIndex("singleCtl"));
        }
        cursor.close();
        db.close();
        return item;
    }

    /**
     * For an address without a row, a new row is inserted with every given field, whatever
     * dataType is, and the method returns. On that path the deviceBean name is left as it was.
     */
    public synchronized void API_DB_deviceInfo_update(TABLE_DINFO_TYPE dataType, String btAddr, String name, int companyId, int productId, int productIndex, int singleCtl) {
        Log.d(TAG, "### API_DB_deviceInfo_update itemType:" + dataType + " addr:" + btAddr + " name:" + name + " companyId:" + companyId
                + "productId:" + productId + " productIndex:" + productIndex + " singleCtl\uff1a" + singleCtl);
        //if the db isn't exist, insert it and udpate the missing param
        if(!API_DB_deviceInfo_is_item_exist(btAddr)){
            DeviceInfo item = new DeviceInfo();
            item.btAddr = btAddr;
            item.name = name;
            item.companyId = companyId;
            item.productId = productId;
            item.productIndex = productIndex;
            item.singleCtl = singleCtl;
            API_DB_deviceInfo_insert_item(item);
            return;
        }

        db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        switch (dataType){
            case TABLE_DINFO_NAME:
                values.put("name", name);
                break;
            case TABLE_DINFO_CID:
                values.put("companyId", String.valueOf(companyId));
                break;
            case TABLE_DINFO_PID:
                values.put("productId", String.valueOf(productId));
                break;
            case TABLE_DINFO_PINDEX:
                values.put("productIndex", String.valueOf(productIndex));
                break;
            case TABLE_DINFO_SCTL:
                values.put("singleCtl", String.valueOf(singleCtl));
                break;
            case TABLE_DINFO_ALL:
                values.put("name", name);
                values.put("companyId", String.valueOf(companyId));
                values.put("productId", String.valueOf(productId));
                values.put("productIndex", String.valueOf(productIndex));
                values.put("singleCtl", String.valueOf(singleCtl));
                break;
            default:
                break;
        }

        if(values.size() > 0){
            db.update("deviceInfo", values, "btAddr =? ", new String[]{btAddr});
        }
        db.close();

        // A rename is copied into deviceBean so device lists show it at once. New scan rows also
        // take it, because the scan callback reads the deviceInfo name.
        if(TABLE_DINFO_TYPE.TABLE_DINFO_NAME == dataType){
            //update the bean table information
            this.API_DB_device_update(TABLE_DBEAN_TYPE.TABLE_DBEAN_UPDATE_NAME, btAddr, name, 0, 0, 0, 0, 0, 0, 0, 0);
        }
    }

    //dump the table to the log
    public synchronized Boolean API_DB_table_show(BLE_TABLE_TYPE tableType) {
        Log.d(TAG, "### API_DB_table_show tableType:" + tableType);
        Cursor cursor = null;
        Boolean ret = true;
        db = dbHelper.getWritableDatabase();
        //select all the devices
        switch(tableType){
            case BLE_TABLE_DBEAN:
                cursor = db.rawQuery("select * from deviceBean order by btAddr", null);
                if(cursor.getCount() == 0) {
                    cursor.close();
                    db.close();
                    Log.d(TAG, "### API_DB_table_show tableType:" + tableType + " ret:" + ret + " cnt: 0");
                    return false;
                }
                int count = 1;
                while (cursor.moveToNext()) {
                    String dataString = count + ": btAddr:" + cursor.getString(cursor.getColumnIndex("btAddr")) + " name:" + cursor.getString(cursor.getColumnIndex("name"))
                            + " isChoose:" + cursor.getInt(cursor.getColumnIndex("isChoose"))
                            + " isConnected:" + cursor.getInt(cursor.getColumnIndex("isConnected")) + " cnt:" + cursor.getInt(cursor.getColumnIndex("cnt"))
                            + " rssi:" + cursor.getInt(cursor.getColumnIndex("rssi"))
                            + " isOPen:" + cursor.getInt(cursor.getColumnIndex("isOPen"))
                            + " pwm:" + cursor.getInt(cursor.getColumnIndex("pwm"))
                            + " flag:" + cursor.getInt(cursor.getColumnIndex("flag"))
                            + " ver:" + cursor.getInt(cursor.getColumnIndex("ver"))
                            + " productId:" + cursor.getInt(cursor.getColumnIndex("productId"))
                            + " isCharge:" + cursor.getInt(cursor.getColumnIndex("isCharge"));
                    Log.d(TAG, dataString);
                    count++;
                }
                cursor.close();
                break;
            case BLE_TABLE_DINFO:
                cursor = db.rawQuery("select * from deviceInfo order by btAddr", null);
                if(cursor.getCount() == 0) {
                    cursor.close();
                    db.close();
                    Log.d(TAG, "### API_DB_table_show tableType:" + tableType + " ret:" + ret + " cnt: 0");
                    return false;
                }
                int count1 = 1;
                while (cursor.moveToNext()) {
                    String dataString = count1 + ": btAddr:" + cursor.getString(cursor.getColumnIndex("btAddr")) + " name:" + cursor.getString(cursor.getColumnIndex("name"))
                            + " companyId:" + cursor.getInt(cursor.getColumnIndex("companyId"))
                            + " productId:" + cursor.getInt(cursor.getColumnIndex("productId"))
                            + " productIndex:" + cursor.getInt(cursor.getColumnIndex("productIndex"))
                            + " singleCtl:" + cursor.getInt(cursor.getColumnIndex("singleCtl"));
                    Log.d(TAG, dataString);
                    count1++;
                }
                cursor.close();
                break;
            default:
                ret = false;
                break;
        }

        db.close();
        Log.d(TAG, "### API_DB_table_show tableType:" + tableType + " ret:" + ret + " cnt:" + (cursor != null ? cursor.getCount() : 0));
        return ret;
    }

    /**
     * Supported combinations: deviceBean by address, all rows, isChoose 0 or isConnected 0;
     * deviceInfo by address or all rows. Any other combination returns false and deletes nothing.
     */
    public synchronized Boolean API_DB_table_delete(BLE_TABLE_TYPE tableType, TABLE_DBEAN_TYPE itemType1, TABLE_DINFO_TYPE itemType2, String addr) {
        Boolean ret = true;
        db = dbHelper.getWritableDatabase();
        switch(tableType){
            case BLE_TABLE_DBEAN:
                switch (itemType1){
                    case TABLE_DBEAN_SINGLE:
                        db.delete("deviceBean", "btAddr =? ", new String[]{addr});
                        break;
                    case TABLE_DBEAN_ALL:
                        db.delete("deviceBean", null, null);
                        break;
                    case TABLE_DBEAN_CHOOSE:
                        db.delete("deviceBean", "isChoose =? ", new String[]{"0"});
                        break;
                    case TABLE_DBEAN_DISCONNECT:
                        db.delete("deviceBean", "isConnected =? ", new String[]{"0"});
                        break;
                    default:
                        ret = false;
                        break;
                }
                break;
            case BLE_TABLE_DINFO:
                switch (itemType2){
                    case TABLE_DINFO_SINGLE:
                        db.delete("deviceInfo", "btAddr =? ", new String[]{addr});
                        break;
                    case TABLE_DINFO_ALL:
                        db.delete("deviceInfo", null, null);
                        break;
                    default:
                        ret = false;
                        break;
                }
                break;
            default:
                ret = false;
                break;
        }
        db.close();

        Log.d(TAG, "### API_DB_table_delete tableType:" + tableType + " itemType1:" + itemType1 + " itemType2:" + itemType2 + " btAddr:" + addr + " ret:" + ret);
        return ret;
    }

//add dealy setable
    private int delayMs = 50;

    /**
     * Sets the poll period of sendRunnable, which takes effect at its next reschedule. Example: 20
     * ms allows up to 50 ticks per second, though each write still waits for bleReady.
     */
    public synchronized void API_set_delayMs(int ms){
        Log.d(TAG, "### API_set_delayMs " + ms);
        delayMs = ms;
    }

    /**
     * Drops every queued write for all devices. A write already started still completes and sets
     * bleReady.
     */
    public synchronized void API_reset_queue(){
        Log.d(TAG, "### API_reset_queue reset queue");
        sendQueue.clear();
    }


    //the interface about lib
    public static enum NORMAL_LIB_TYPE{
        /**
         * Stored as 0 to 3 in this order by API_set_libType, and read back with the same mapping
         * in API_get_LibType.
         */
        LIB_QINRUI,
        LIB_STEP,
        LIB_ZHIHE,
        LIB_BAFANG,
    };

    /**
     * Persists the type and sets writeUuid and notifyUuid for it. The change applies from the next
     * service discovery and the next scan hit; devices already connected keep the write
     * characteristic they registered.
     */
    public synchronized void API_set_libType(NORMAL_LIB_TYPE type){
        Log.d(TAG, "### API_set_libType: " + type);
        libType = type;
        switch(libType){
            case LIB_QINRUI:
                writeUuid = "0000ffb2-0000-1000-8000-00805f9b34fb";
                notifyUuid = "0000ffa3-0000-1000-8000-00805f9b34fb";
                saveLibType(0);
                break;
            case LIB_STEP:
                writeUuid = "f033fff1-0111-0808-0427-00001016ffff";
                notifyUuid = "f033fff2-0111-0808-0427-00001016ffff";
                saveLibType(1);
                break;
            case LIB_ZHIHE:
                writeUuid = "b77acfa5-8f26-4af6-815b-74d03b4542c5";
                notifyUuid = "b77acfa5-8f26-4af6-815b-74d03b4542c5";
                saveLibType(2);
                break;
            case LIB_BAFANG:
                writeUuid = "0000fff3-0000-1000-8000-00805f9b34fb";
                notifyUuid = "0000fff4-0000-1000-8000-00805f9b34fb";
                saveLibType(3);
                break;
            default:
                break;
        }
    }

    public static enum INPUT_FORMAT_TYPE{
        /**
         * Only stored and returned by this class; it does not convert any data by this setting.
         */
        INPUT_FORMAT_ASCII,
        INPUT_FORMAT_HEX,
    };

    public synchronized void API_set_inputFormat(INPUT_FORMAT_TYPE type){
        Log.d(TAG, "### API_set_inputFormat: " + type);
        switch (type){
            case INPUT_FORMAT_ASCII:
                saveInputFormat(0);
                break;
            case INPUT_FORMAT_HEX:
                saveInputFormat(1);
                break;
            default:
                saveInputFormat(0);
                break;
        }
    }

    /**
     * A missing or unknown stored value reads as INPUT_FORMAT_ASCII.
     */
    public synchronized INPUT_FORMAT_TYPE API_get_inputFormat(){
        int type = prefs.getInt("inputFormat", 0);
        INPUT_FORMAT_TYPE format = INPUT_FORMAT_TYPE.INPUT_FORMAT_ASCII;
        switch (type){
            case 0:
                format = INPUT_FORMAT_TYPE.INPUT_FORMAT_ASCII;
                break;
            case 1:
                format = INPUT_FORMAT_TYPE.INPUT_FORMAT_HEX;
                break;
            default:
                format = INPUT_FORMAT_TYPE.INPUT_FORMAT_ASCII;
                break;
        }
        Log.d(TAG, "### API_get_inputFormat: " + format);
        return format;
    }


    /**
     * Takes effect for the next scan hit of a device that is already stored.
     */
    public synchronized void API_set_autoConnnect(Boolean enable){
        autoConnect = enable;
    }

    /**
     * An empty address reads RSSI for every handled connection, and any other address reads only
     * that device. A device needs seven readings before its first averaged value is written to the
     * DB.
     */
    public synchronized void API_get_rssi(String btAddr) {
        Log.d(TAG, "### API_get_rssi connectItems: " + mConnectItems.size() + " addr: " + btAddr);
        if(!API_get_connect_state() || 0 == mConnectItems.size()) {
            return;
        }

        if(btAddr.equals("")){
            Iterator<String> iter = mConnectItems.iterator();
            while (iter.hasNext()){
                String key = iter.next();
                readRssi(key);
            }
        }
        else
            readRssi(btAddr);
    }

    /**
     * A null array is ignored and the previous filter stays, unlike API_set_supportName, which
     * accepts null.
     */
    public synchronized void API_set_support_name(String[] names) {
        if(names == null) {
            Log.d(TAG, "### API_set_support_name data is null.");
            return;
        }
        Log.d(TAG, "### API_set_support_name data size: " + names.length);
        supportNames = names;
        for (int i = 0; i < names.length; i++) {
            Log.d(TAG, "### name: " + names[i]);
        }
    }

    /**
     * Runs on mHandler's thread. The 100 ms sleep after connect() blocks that thread, so
     * sendRunnable ticks and other posted jobs wait behind it.
     */
    final class ConnectRunnable implements Runnable {
        String btAddr;

        public ConnectRunnable(String btAddr) {
            this.btAddr = btAddr;
        }

        @Override
        public final void run() {
            Log.d(TAG, "!!! <><><><>#### reConnectRunnable addr: " + btAddr);
            try {
                connect(btAddr);
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each constructor fills only the payload field that its update type needs. run() calls the
     * matching centralCallback method on the handler's thread; for example RUNNABLE_UPDATE_DATA
     * calls on_recv_dat with data and the address.
     */
    final class BleRunnable implements Runnable {
        RUNNABLE_UPDATE_TYPE updateType;
        BLECallbackItem callbackItem;
        BLE_STATE_TYPE stateType;
        BLE_UPDATE_LIST_TYPE listType;
        String btAddr;
        byte[] data;
        int status;

        public BleRunnable(RUNNABLE_UPDATE_TYPE updateType, BLECallbackItem callbackItem, BLE_STATE_TYPE stateType, String btAddr) {
            this.updateType = updateType;
            this.callbackItem = callbackItem;
            this.stateType = stateType;
            this.btAddr = btAddr;
        }
        public BleRunnable(RUNNABLE_UPDATE_TYPE updateType, BLECallbackItem callbackItem, BLE_UPDATE_LIST_TYPE listType, String btAddr) {
            this.updateType = updateType;
            this.callbackItem = callbackItem;
            this.listType = listType;
            this.btAddr = btAddr;
        }
        public BleRunnable(RUNNABLE_UPDATE_TYPE updateType, BLECallbackItem callbackItem, byte[] data, String btAddr) {
            this.updateType = updateType;
            this.callbackItem = callbackItem;
            this.data = data;
            this.btAddr = btAddr;
        }
        public BleRunnable(RUNNABLE_UPDATE_TYPE updateType, BLECallbackItem callbackItem, int status, String btAddr) {
            this.updateType = updateType;
            this.callbackItem = callbackItem;
            this.status = status;
            this.btAddr = btAddr;
        }
        @Override
        public final void run() {
            switch (updateType){
                case RUNNABLE_UPDATE_STATE:
                    callbackItem.centralCallback.on_connection_state_changed(stateType, btAddr);
                    break;
                case RUNNABLE_UPDATE_LIST:
                    callbackItem.centralCallback.on_update_device_list(listType, btAddr);
                    break;
                case RUNNABLE_UPDATE_DATA:
                    callbackItem.centralCallback.on_recv_dat(data, btAddr);
                    break;
                case RUNNABLE_UPDATE_SEND:
                    callbackItem.centralCallback.on_send_dat(status, btAddr);
                    break;
                default:
                    break;
            }
        }
    }
}
