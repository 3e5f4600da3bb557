/*
 * Calls BLEDeviceManager directly, on the service instance AppHost.startService() creates, for
 * what no screen reaches. Before each test the service runs initialize(false) and starts scanning.
 * Lamps are connected through API_operate_device followed by FakeLamp.accept(). The helpers list
 * the addresses in the scan table, read one bean, and count how often an exact frame was written.
 * The tests cover filtering by lib type, RSSI smoothing, repeated sends, settings, the device info
 * table, link-limit drops, reconnects, refused writes and shutdown.
 */
package com.ralrirex.als;

import static com.ralrirex.als.FakeLamp.bytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.os.Looper;

import com.ralrirex.normalLib.BLEDeviceManager;
import com.ralrirex.normalLib.BLEDeviceManager.BLE_OPT_TYPE;
import com.ralrirex.normalLib.BLEDeviceManager.BLE_TABLE_TYPE;
import com.ralrirex.normalLib.BLEDeviceManager.INPUT_FORMAT_TYPE;
import com.ralrirex.normalLib.BLEDeviceManager.NORMAL_LIB_TYPE;
import com.ralrirex.normalLib.BLEDeviceManager.SEND_DATA_TYPE;
import com.ralrirex.normalLib.BLEDeviceManager.TABLE_DBEAN_TYPE;
import com.ralrirex.normalLib.BLEDeviceManager.TABLE_DINFO_TYPE;
import com.ralrirex.normalLib.DeviceBean;
import com.ralrirex.normalLib.DeviceInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** BLEDeviceManager's calls that no screen makes, through the service as Android creates it. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    /**
     * Only equality with this payload matters: sent() counts the writes equal to it.
     */
    private static final byte[] DATA = bytes(0x01, 0x02, 0x03);
    private BLEDeviceManager ble;

    @Before
    public void start() throws Exception {
        ble = AppHost.startService();
        ble.initialize(false);
        ble.API_start_scan();
    }

    /**
     * A null scan table is treated like an empty one, so callers get an empty list either way.
     */
    private List<String> listed() {
        List<String> out = new ArrayList<>();
        List<DeviceBean> items = ble.API_DB_device_get_items(TABLE_DBEAN_TYPE.TABLE_DBEAN_SCAN, "");
        for (int i = 0; items != null && i < items.size(); i++) {
            out.add(items.get(i).btAddr);
        }
        return out;
    }

    private DeviceBean bean(String addr) {
        return ble.API_DB_device_get_items(TABLE_DBEAN_TYPE.TABLE_DBEAN_SINGLE, addr).get(0);
    }

    private FakeLamp connected(String addr) throws Exception {
        FakeLamp lamp = new FakeLamp(addr, "AL60RSW").advertise();
        ble.API_operate_device(BLE_OPT_TYPE.BLE_OPT_CONNECT_SINGLE, addr);
        AppHost.idle(20);
        return lamp.accept();
    }

    /**
     * Counts every write equal to data, so a frame sent three times gives 3.
     */
    private int sent(FakeLamp lamp, byte[] data) {
        int n = 0;
        for (byte[] w : lamp.written) {
            n += Arrays.equals(w, data) ? 1 : 0;
        }
        return n;
    }

    /**
     * Each case lists the lib type, an advertising record that type must accept, one it must
     * reject, and the write and notify characteristic UUIDs. Exactly one write of DATA must reach
     * the lamp for each case.
     */
    @Test
    public void libTypeSwitchesFilterAndCharacteristics() throws Exception {
        byte[] zhiheUuid = bytes(0xef, 0x48, 0xa2, 0x32, 0x17, 0xc6, 0xa6, 0xbc, 0xfa, 0x44, 0x54, 0x7c, 0x0d, 0x90, 0x03, 0xdc);
        byte[] zhiheRecord = new byte[18], otherUuidRecord = new byte[18];
        // 17 is the record length: one type byte plus the 16 UUID bytes, which fits the 18-byte
        // arrays. otherUuidRecord differs only in the 16 bytes after this header.
        zhiheRecord[0] = otherUuidRecord[0] = 17;
        zhiheRecord[1] = otherUuidRecord[1] = 7;
        System.arraycopy(zhiheUuid, 0, zhiheRecord, 2, 16);
        Object[][] cases = {
                {NORMAL_LIB_TYPE.LIB_QINRUI, FakeLamp.RECORD, bytes(0x06, 0xFF, 0x01, 0x02, 0xC0, 0xFF, 0x03), FakeLamp.WRITE_UUID, FakeLamp.NOTIFY_UUID},
                {NORMAL_LIB_TYPE.LIB_STEP, bytes(0x02, 0x01, 0x06, 0x03, 0x02, 0xF0, 0xFF), bytes(0x02, 0x01, 0x06, 0x03, 0x02, 0xF1, 0xFF),
                        "f033fff1-0111-0808-0427-00001016ffff", "f033fff2-0111-0808-0427-00001016ffff"},
                {NORMAL_LIB_TYPE.LIB_ZHIHE, zhiheRecord, otherUuidRecord,
                        "b77acfa5-8f26-4af6-815b-74d03b4542c5", "b77acfa5-8f26-4af6-815b-74d03b4542c5"},
                {NORMAL_LIB_TYPE.LIB_BAFANG, bytes(0x02, 0x01, 0x06, 0x03, 0x03, 0xF0, 0xFF), bytes(0x03, 0x03, 0xF1, 0xFF),
                        "0000fff3-0000-1000-8000-00805f9b34fb", "0000fff4-0000-1000-8000-00805f9b34fb"},
        };
        for (Object[] c : cases) {
            ble.API_set_libType((NORMAL_LIB_TYPE) c[0]);
            ble.API_start_scan();
            FakeLamp lamp = new FakeLamp("00:95:69:00:00:01", "AL60RSW").advertise((byte[]) c[1]);
            new FakeLamp("00:95:69:00:00:02", "AL60RSW").advertise((byte[]) c[2]);
            assertEquals(c[0].toString(), Arrays.asList(lamp.addr), listed());

            ble.API_operate_device(BLE_OPT_TYPE.BLE_OPT_CONNECT_SINGLE, lamp.addr);
            AppHost.idle(20);
            lamp.accept((String) c[3], (String) c[4]);
            ble.API_send_data(SEND_DATA_TYPE.SEND_DATA_SINGLE, lamp.addr, DATA);
            AppHost.idle(200);
            assertEquals(c[0].toString(), 1, sent(lamp, DATA));
            // Disconnecting at the end of each case frees the same address for the next lib type.
            ble.API_operate_device(BLE_OPT_TYPE.BLE_OPT_DISCONNECT_SINGLE, lamp.addr);
            AppHost.idle(20);
        }
        // A newly built service must report the lib type set last, so API_set_libType has to store
        // its value outside the running instance.
        for (Object[] c : cases) {
            ble.API_set_libType((NORMAL_LIB_TYPE) c[0]);
            assertEquals(c[0], Robolectric.buildService(BLEDeviceManager.class).create().get().API_get_LibType());
        }
    }

    /**
     * The bean keeps its first value, -60, through the first six readings. The seventh
     * API_get_rssi call changes it to -61.
     */
    @Test
    public void rssiAverageAtSeventhReading() throws Exception {
        FakeLamp lamp = connected("00:95:69:00:00:01");
        int[] readings = {-60, -62, -58, -70, -61, -59, -65};
        for (int i = 0; i < readings.length; i++) {
            assertEquals(-60, bean(lamp.addr).rssi);
            shadowOf(lamp.gatt).setRssi(readings[i]);
            ble.API_get_rssi("");
        }
        assertEquals(-61, bean(lamp.addr).rssi);
    }

    /**
     * Each call is traced in writes of DATA. With num 3, there are 2 writes after 1.5 s and 3 in
     * all after another 5 s. With num 5 and a reset after 1.5 s, the total stops at 3 + 2 = 5.
     * With num 5 again, 2 more writes give 7, and after the drop the new link gets none.
     */
    @Test
    public void repeatedSendStopsAfterNumOrWhenReset() throws Exception {
        FakeLamp lamp = connected("00:95:69:00:00:01");
        ble.API_send_data_repeat(lamp.addr, DATA, 3);
        AppHost.idle(1500);
        assertEquals(2, sent(lamp, DATA));
        AppHost.idle(5000);
        assertEquals(3, sent(lamp, DATA));

        ble.API_send_data_repeat(lamp.addr, DATA, 5);
        AppHost.idle(1500);
        ble.API_reset_data_repeat();
        AppHost.idle(5000);
        assertEquals(5, sent(lamp, DATA));

        ble.API_send_data_repeat(lamp.addr, DATA, 5);
        AppHost.idle(1500);
        lamp.drop();
        FakeLamp back = connected(lamp.addr);
        AppHost.idle(5000);
        assertEquals(7, sent(lamp, DATA));
        assertEquals(0, sent(back, DATA));
    }

    @Test
    public void settings() throws Exception {
        assertEquals(INPUT_FORMAT_TYPE.INPUT_FORMAT_ASCII, ble.API_get_inputFormat());
        ble.API_set_inputFormat(INPUT_FORMAT_TYPE.INPUT_FORMAT_HEX);
        assertEquals(INPUT_FORMAT_TYPE.INPUT_FORMAT_HEX, ble.API_get_inputFormat());

        FakeLamp lamp = connected("00:95:69:00:00:01");
        // A chosen lamp that drops returns to DEFAULT_FLAG. Advertising again connects it only
        // after autoconnect is on and a scan has been restarted.
        ble.API_DB_device_update(TABLE_DBEAN_TYPE.TABLE_DBEAN_UPDATE_CHOOSE, lamp.addr, "", 1, 0, 0, 0, 0, 0, 0, 0);
        lamp.drop();
        assertEquals("a lamp that went off", BLEDeviceManager.DEFAULT_FLAG, bean(lamp.addr).isChoose);
        lamp.advertise();
        assertNull(lamp.opened());
        ble.API_set_autoConnnect(true);
        ble.API_start_scan();
        lamp.advertise();
        assertEquals(1, bean(lamp.addr).isChoose);
        assertNotNull(lamp.opened());

        // The first lamp is still chosen, so with a limit of 2 a second choice succeeds and a
        // third fails.
        ble.API_set_max_links(2);
        assertEquals(2, ble.API_get_max_links());
        new FakeLamp("00:95:69:00:00:02", "AL60RSW").advertise();
        new FakeLamp("00:95:69:00:00:03", "AL60RSW").advertise();
        assertTrue(ble.API_DB_device_update(TABLE_DBEAN_TYPE.TABLE_DBEAN_UPDATE_CHOOSE, "00:95:69:00:00:02", "", 1, 0, 0, 0, 0, 0, 0, 0));
        assertFalse(ble.API_DB_device_update(TABLE_DBEAN_TYPE.TABLE_DBEAN_UPDATE_CHOOSE, "00:95:69:00:00:03", "", 1, 0, 0, 0, 0, 0, 0, 0));

        ble.API_set_support_name(new String[]{"AL60RSW"});
        new FakeLamp("00:95:69:00:00:04", "OTHER").advertise();
        assertFalse(listed().contains("00:95:69:00:00:04"));
        // Passing null to API_set_supportName lifts the name filter that API_set_support_name set,
        // so the "OTHER" lamp is listed.
        ble.API_set_supportName(null);
        new FakeLamp("00:95:69:00:00:04", "OTHER").advertise();
        assertTrue(listed().contains("00:95:69:00:00:04"));
    }

    @Test
    public void deviceInfoTable() throws Exception {
        DeviceInfo info = new DeviceInfo();
        info.btAddr = "00:95:69:00:00:01";
        info.name = "Bench";
        info.companyId = 7;
        info.productId = 0x287;
        // A second insert of the same address returns false.
        assertTrue(ble.API_DB_deviceInfo_insert_item(info));
        assertFalse(ble.API_DB_deviceInfo_insert_item(info));
        DeviceInfo got = ble.API_DB_deviceInfo_get_item(info.btAddr);
        assertEquals("Bench", got.name);
        assertEquals(7, got.companyId);
        assertEquals(0x287, got.productId);

        new FakeLamp(info.btAddr, "AL60RSW").advertise();
        ble.API_DB_deviceInfo_update(TABLE_DINFO_TYPE.TABLE_DINFO_NAME, info.btAddr, "Porch", 0, 0, 0, 0);
        ble.API_DB_deviceInfo_update(TABLE_DINFO_TYPE.TABLE_DINFO_PID, info.btAddr, "", 0, 0x289, 0, 0);
        assertEquals("Porch", ble.API_DB_deviceInfo_get_item(info.btAddr).name);
        assertEquals(0x289, ble.API_DB_deviceInfo_get_item(info.btAddr).productId);
        // A name change in the info table also shows up on the lamp's scan-table bean.
        assertEquals("the lamp list shows the new name", "Porch", bean(info.btAddr).name);
        // Updating an address that has no row still leaves a readable entry holding the new name.
        ble.API_DB_deviceInfo_update(TABLE_DINFO_TYPE.TABLE_DINFO_NAME, "00:95:69:00:00:02", "Shed", 0, 0, 0, 0);
        assertEquals("Shed", ble.API_DB_deviceInfo_get_item("00:95:69:00:00:02").name);

        // A single delete removes only the given address. The ALL deletes then empty the info
        // table and the scan list in turn.
        ble.API_DB_table_delete(BLE_TABLE_TYPE.BLE_TABLE_DINFO, TABLE_DBEAN_TYPE.TABLE_DBEAN_NONE, TABLE_DINFO_TYPE.TABLE_DINFO_SINGLE, info.btAddr);
        assertNull(ble.API_DB_deviceInfo_get_item(info.btAddr));
        assertNotNull(ble.API_DB_deviceInfo_get_item("00:95:69:00:00:02"));
        ble.API_DB_table_delete(BLE_TABLE_TYPE.BLE_TABLE_DINFO, TABLE_DBEAN_TYPE.TABLE_DBEAN_NONE, TABLE_DINFO_TYPE.TABLE_DINFO_ALL, "");
        assertNull(ble.API_DB_deviceInfo_get_item("00:95:69:00:00:02"));
        ble.API_DB_table_delete(BLE_TABLE_TYPE.BLE_TABLE_DBEAN, TABLE_DBEAN_TYPE.TABLE_DBEAN_ALL, TABLE_DINFO_TYPE.TABLE_DINFO_NONE, "");
        assertTrue(listed().isEmpty());
    }

    /**
     * Two chosen lamps at a limit of 2 both report a disconnect with status 133, and neither loses
     * its choice.
     */
    @Test
    public void abnormalDropsAtTheLinkLimitKeepEveryChosenLamp() throws Exception {
        ble.API_set_max_links(2);
        List<FakeLamp> lamps = Arrays.asList(connected("00:95:69:00:00:01"), connected("00:95:69:00:00:02"));
        for (FakeLamp lamp : lamps) {
            ble.API_DB_device_update(TABLE_DBEAN_TYPE.TABLE_DBEAN_UPDATE_CHOOSE, lamp.addr, "", 1, 0, 0, 0, 0, 0, 0, 0);
        }
        for (FakeLamp lamp : lamps) {
            shadowOf(lamp.gatt).getGattCallback().onConnectionStateChange(lamp.gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
            AppHost.idle(20);
        }
        for (FakeLamp lamp : lamps) {
            assertEquals(1, bean(lamp.addr).isChoose);
        }
    }

    @Test
    public void releasedLampsConnectAgain() throws Exception {
        ble.API_set_max_links(1);
        FakeLamp lamp = connected("00:95:69:00:00:01");
        // The lamp is chosen while its flag is cleared, which gives API_DB_device_dump_choose one
        // stale entry to release.
        ble.API_DB_device_update(TABLE_DBEAN_TYPE.TABLE_DBEAN_UPDATE_CHOOSE, lamp.addr, "", 1, 0, 0, 0, 0, 0, 0, 0);
        ble.API_DB_device_update(TABLE_DBEAN_TYPE.TABLE_DBEAN_UPDATE_FLAG, lamp.addr, "", 0, 0, 0, 0, 0, 0, 0, 0);
        // On a phone the disconnect event comes later and close() stops it; here disconnect() would report it at once.
        shadowOf(lamp.gatt).setGattCallback(new BluetoothGattCallback() {});
        assertEquals("the stale chosen lamp is let go", 1, ble.API_DB_device_dump_choose());
        assertTrue(shadowOf(lamp.gatt).isClosed());
        FakeLamp again = connected(lamp.addr);
        assertEquals(1, bean(lamp.addr).isConnected);
        ble.API_send_data(SEND_DATA_TYPE.SEND_DATA_SINGLE, lamp.addr, DATA);
        AppHost.idle(200);
        assertEquals(1, sent(again, DATA));

        // onUnbind closes the GATT client and clears isConnected. After onBind and a new scan, the
        // same address connects and receives writes again.
        ble.onUnbind(null);
        assertTrue(shadowOf(again.gatt).isClosed());
        assertEquals(0, bean(lamp.addr).isConnected);
        ble.onBind(null);
        ble.API_start_scan();
        FakeLamp rebound = connected(lamp.addr);
        assertEquals(1, bean(lamp.addr).isConnected);
        ble.API_send_data(SEND_DATA_TYPE.SEND_DATA_SINGLE, lamp.addr, DATA);
        AppHost.idle(200);
        assertEquals(1, sent(rebound, DATA));
    }

    @Test
    public void sendGoesOnAfterRefusedWriteAndWithoutConnectedRows() throws Exception {
        FakeLamp lamp = connected("00:95:69:00:00:01");
        AppHost.idle(200);
        // The first send is refused as busy. A later send must still be written exactly once.
        shadowOf(lamp.gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        ble.API_send_data(SEND_DATA_TYPE.SEND_DATA_SINGLE, lamp.addr, DATA);
        AppHost.idle(200);
        shadowOf(lamp.gatt).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        byte[] next = bytes(0x04, 0x05);
        ble.API_send_data(SEND_DATA_TYPE.SEND_DATA_SINGLE, lamp.addr, next);
        AppHost.idle(200);
        assertEquals("the queue goes on after a refused write", 1, sent(lamp, next));

        // This lamp is connected without ever advertising, and the first lamp's row is deleted,
        // yet both bulk sends still return true.
        FakeLamp unscanned = new FakeLamp("00:95:69:00:00:02", "AL60RSW");
        ble.API_operate_device(BLE_OPT_TYPE.BLE_OPT_CONNECT_SINGLE, unscanned.addr);
        AppHost.idle(20);
        unscanned.accept();
        ble.API_DB_table_delete(BLE_TABLE_TYPE.BLE_TABLE_DBEAN, TABLE_DBEAN_TYPE.TABLE_DBEAN_SINGLE, TABLE_DINFO_TYPE.TABLE_DINFO_NONE, lamp.addr);
        assertTrue(ble.API_send_data(SEND_DATA_TYPE.SEND_DATA_ALL, "", DATA));
        assertTrue(ble.API_send_data_fix1(DATA, DATA));
    }

    /**
     * After onDestroy the GATT client is closed and no LE scan callback remains. After another 200
     * ms the main looper's next scheduled task time reads Duration.ZERO, which the test takes to
     * mean that no task, such as the send loop, is left scheduled.
     */
    @Test
    public void destroyClosesClientsAndStopsScanAndSendLoop() throws Exception {
        FakeLamp lamp = connected("00:95:69:00:00:01");
        AppHost.idle(200);
        ble.onDestroy();
        assertTrue(shadowOf(lamp.gatt).isClosed());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        AppHost.idle(200);
        assertEquals("nothing left to run", Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
