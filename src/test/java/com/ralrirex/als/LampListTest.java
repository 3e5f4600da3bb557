/*
 * Drives MainActivity's lamp list under Robolectric against FakeLamp advertisers. The tests check
 * which advertisers get listed, how a tap chooses, connects and releases a lamp, the four-link
 * limit, renaming, the version and state exchange, and reconnecting across stop and restart. Each
 * test starts from AppHost.launchAgreed(), which is already past the agreement page, and shares
 * the BLEDeviceManager held in AppHost.service. The helpers wait through AppHost.idle and then
 * build a new row view from the adapter, so they read the current data rather than a view already
 * on screen. Lamp state is checked twice: through the rendered rows and through the beans that
 * API_DB_device_get_items returns.
 */
package com.ralrirex.als;

import static com.ralrirex.als.FakeLamp.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrirex.normalLib.BLEDeviceManager;
import com.ralrirex.normalLib.BLEDeviceManager.TABLE_DBEAN_TYPE;
import com.ralrirex.normalLib.DeviceBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LampListTest {
    /**
     * The exact frames the app is expected to write, each compared whole with a lamp's last write.
     * GET_STATE_NEW follows an answered version request. GET_STATE_OLD is what a lamp gets when it
     * stays silent after GET_VERSION.
     */
    static final byte[] GET_VERSION = bytes(0x00, 0x08, 0x4b, 0x3e, 0x30, 0x46, 0x30, 0x92);
    static final byte[] GET_STATE_OLD = bytes(0x00, 0x07, 0x4b, 0x3e, 0x30, 0x3b, 0x5e);
    static final byte[] GET_STATE_NEW = bytes(0x00, 0x08, 0x4b, 0x3e, 0x30, 0x46, 0x32, 0x9c);
    private MainActivity activity;
    private BLEDeviceManager ble;

    @Before
    public void start() throws Exception {
        activity = AppHost.launchAgreed();
        ble = AppHost.service;
    }

    /**
     * Passing null as convertView makes the adapter build a new row, so the row reflects the
     * latest list data after the idle.
     */
    private View row(int i) {
        AppHost.idle(50);
        ListView list = activity.findViewById(R.id.listView);
        return list.getAdapter().getView(i, null, list);
    }

    /**
     * Collects the tv_name text of every adapter position in list order, so an empty list gives an
     * empty result and the assertions also check the order.
     */
    private List<String> names() {
        AppHost.idle(50);
        List<String> names = new ArrayList<>();
        ListView list = activity.findViewById(R.id.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) row(i).findViewById(R.id.tv_name)).getText().toString());
        }
        return names;
    }

    /**
     * Reads the ll_name background as a ColorDrawable; the tests use this colour to tell an idle
     * row from a connected one.
     */
    private int rowColor(int i) {
        return ((ColorDrawable) row(i).findViewById(R.id.ll_name).getBackground()).getColor();
    }

    /**
     * Returns null when the table has no answer for the address; otherwise the first bean it
     * returns.
     */
    private DeviceBean bean(String addr) {
        List<DeviceBean> items = ble.API_DB_device_get_items(TABLE_DBEAN_TYPE.TABLE_DBEAN_SINGLE, addr);
        return items == null ? null : items.get(0);
    }

    /**
     * Advertises a lamp, taps its row, waits 20 ms so the connect attempt reaches the fake, then
     * completes the link with accept(). The listIndex must be the lamp's position in the list, for
     * example 1 for the second lamp a test advertises.
     */
    static FakeLamp connectedLamp(MainActivity activity, String addr, int listIndex) throws Exception {
        FakeLamp lamp = new FakeLamp(addr, "AL60RSW").advertise();
        ListView list = activity.findViewById(R.id.listView);
        list.getAdapter().getView(listIndex, null, list).findViewById(R.id.ll_name).performClick();
        AppHost.idle(20);
        return lamp.accept();
    }

    /**
     * Of the five advertisers, only the AL60RSW with the default record and the AL60CSW with its
     * own record are listed, in the order they were advertised. The other three, which differ in
     * name, address or record, are left out.
     */
    @Test
    public void scanListsOnlySupportedLampsOfTheVendor() throws Exception {
        new FakeLamp("00:95:69:00:00:01", "AL60RSW").advertise();
        new FakeLamp("F0:AC:D7:00:00:02", "AL60CSW").advertise(bytes(0x06, 0xFF, 0xB9, 0x05, 0xC0, 0xFF, 0x03));
        new FakeLamp("EC:C5:7F:00:00:03", "SPX601H").advertise();
        new FakeLamp("11:22:33:00:00:04", "AL100CSW").advertise();
        new FakeLamp("EC:C5:7F:00:00:05", "AL100CSW").advertise(bytes(0x06, 0xFF, 0x01, 0x02, 0xC0, 0xFF, 0x03));
        assertEquals(Arrays.asList("AL60RSW", "AL60CSW"), names());
    }

    @Test
    public void tapConnectsAndTapAgainLetsGo() throws Exception {
        FakeLamp lamp = new FakeLamp("00:95:69:00:00:01", "AL60RSW").advertise();
        // A tap sets isChoose to 1 before the link is up. The row turns color_97694B only once
        // accept() has completed the connection.
        assertEquals(activity.getResources().getColor(R.color.white), rowColor(0));
        row(0).findViewById(R.id.ll_name).performClick();
        AppHost.idle(20);
        assertEquals(1, bean(lamp.addr).isChoose);
        lamp.accept();
        assertEquals(activity.getResources().getColor(R.color.color_97694B), rowColor(0));
        assertTrue(ble.API_get_connect_state());

        // A second tap closes the GATT client and opens nothing new. The lamp is advertised again
        // before the table is read, and both isChoose and isConnected read 0.
        row(0).findViewById(R.id.ll_name).performClick();
        AppHost.idle(20);
        assertTrue(shadowOf(lamp.gatt).isClosed());
        assertNull(lamp.opened());
        lamp.advertise();
        assertEquals(0, bean(lamp.addr).isChoose);
        assertEquals(0, bean(lamp.addr).isConnected);
        assertEquals(activity.getResources().getColor(R.color.white), rowColor(0));
    }

    /**
     * Four taps fill the four links, and the 600 ms waits let each connect attempt and the refusal
     * run. The fifth choice then shows the toast, keeps isChoose at 0 and opens no connection,
     * while the fourth lamp still has one.
     */
    @Test
    public void fifthChoiceIsRefused() throws Exception {
        for (int i = 1; i <= 5; i++) {
            new FakeLamp("00:95:69:00:00:0" + i, "AL60RSW").advertise();
        }
        for (int i = 0; i < 4; i++) {
            row(i).findViewById(R.id.ll_name).performClick();
        }
        AppHost.idle(600);
        row(4).findViewById(R.id.ll_name).performClick();
        AppHost.idle(600);
        assertEquals("Max links is 4, select this devices failed.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, bean("00:95:69:00:00:05").isChoose);
        // A new FakeLamp for an address is built here only to ask opened() about that address.
        assertNull(new FakeLamp("00:95:69:00:00:05", "AL60RSW").opened());
        assertNotNull(new FakeLamp("00:95:69:00:00:04", "AL60RSW").opened());
    }

    /**
     * The rename has to survive a list refresh and a new scan started from tv_lamps, so it must
     * come from the stored device info rather than the advertised name.
     */
    @Test
    public void renameIsStoredAndShownAfterRefreshAndScan() throws Exception {
        FakeLamp lamp = new FakeLamp("00:95:69:00:00:01", "AL60RSW").advertise();
        View row = row(0);
        row.findViewById(R.id.ll_rename).performClick();
        EditText name = row.findViewById(R.id.et_name);
        assertEquals(View.VISIBLE, name.getVisibility());
        name.setText("Benchx");
        // Both the down and the up event are sent, yet only one character may disappear: one key
        // press must act once.
        name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        assertEquals("one press deletes one character", "Bench", name.getText().toString());
        // The IME done action is what stores the name. Typing alone writes nothing to the device
        // info table.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Bench", ble.API_DB_deviceInfo_get_item(lamp.addr).name);

        MainActivity.mainCallback.update_detail_list();
        assertEquals(Arrays.asList("Bench"), names());
        activity.findViewById(R.id.tv_lamps).performClick();
        lamp.advertise();
        assertEquals("Bench", bean(lamp.addr).name);
        assertEquals(Arrays.asList("Bench"), names());
    }

    /**
     * Three lamps take the three paths after the version request. A reply like fresh's gives ver 1
     * and a GET_STATE_NEW follow-up. A reply that differs in its last two bytes gives ver 2. No
     * reply gives ver 0 and a GET_STATE_OLD request after a further 1200 ms.
     */
    @Test
    public void versionReplyDecidesLampTypeAndStateRepliesUpdateRow() throws Exception {
        FakeLamp fresh = connectedLamp(activity, "00:95:69:00:00:01", 0);
        AppHost.idle(600);
        assertArrayEquals(GET_VERSION, fresh.last());
        fresh.send(bytes(0x00, 0x0A, 0x4B, 0x3F, 0x31, 0x46, 0x30, 0x00, 0x28, 0x90));
        AppHost.idle(300);
        assertEquals(1, bean(fresh.addr).ver);
        assertArrayEquals(GET_STATE_NEW, fresh.last());
        // The byte 75 in this reply comes back unchanged as pwm. The charge check flips when only
        // the byte before it changes, from 0x51 here to 0x53 in the next reply.
        fresh.send(bytes(0x00, 0x0A, 0x4B, 0x3F, 0x31, 0x46, 0x32, 0x51, 75, 0x00));
        assertEquals(1, bean(fresh.addr).isOPen);
        assertEquals(75, bean(fresh.addr).pwm);
        assertTrue("not charging", ble.API_DB_is_no_charge_exist(0x289));
        fresh.send(bytes(0x00, 0x0A, 0x4B, 0x3F, 0x31, 0x46, 0x32, 0x53, 75, 0x00));
        assertTrue("charging", !ble.API_DB_is_no_charge_exist(0x289));

        FakeLamp unknown = connectedLamp(activity, "00:95:69:00:00:02", 1);
        AppHost.idle(600);
        unknown.send(bytes(0x00, 0x0A, 0x4B, 0x3F, 0x31, 0x46, 0x30, 0x00, 0x18, 0x40));
        assertEquals(2, bean(unknown.addr).ver);

        FakeLamp old = connectedLamp(activity, "00:95:69:00:00:03", 2);
        AppHost.idle(600);
        assertArrayEquals(GET_VERSION, old.last());
        AppHost.idle(1200);
        assertArrayEquals(GET_STATE_OLD, old.last());
        // This reply is one byte shorter than the new-style replies and still sets isOPen, with
        // pwm taken straight from the byte 50.
        old.send(bytes(0x00, 0x09, 0x4B, 0x3F, 0x31, 0x3B, 0x41, 50, 0x00));
        assertEquals(0, bean(old.addr).ver);
        assertEquals(1, bean(old.addr).isOPen);
        assertEquals(50, bean(old.addr).pwm);
    }

    /**
     * Stopping the activity drops both links but keeps isChoose at 1, so after restart and resume
     * the chosen lamps connect again as soon as they advertise.
     */
    @Test
    public void leavingDisconnectsChosenLampsAndReturningReconnectsThem() throws Exception {
        List<FakeLamp> lamps = Arrays.asList(connectedLamp(activity, "00:95:69:00:00:01", 0),
                connectedLamp(activity, "00:95:69:00:00:02", 1));
        AppHost.controller.pause().stop();
        AppHost.idle(20);
        for (FakeLamp lamp : lamps) {
            assertNull(lamp.opened());
            assertEquals(1, bean(lamp.addr).isChoose);
            assertEquals(0, bean(lamp.addr).isConnected);
        }

        AppHost.controller.restart().resume();
        AppHost.idle(20);
        for (FakeLamp lamp : lamps) {
            lamp.advertise();
            lamp.accept();
            assertEquals(1, bean(lamp.addr).isConnected);
        }
    }
}
