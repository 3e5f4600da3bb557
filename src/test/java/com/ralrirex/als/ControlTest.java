/*
 * Checks the control page against fake lamps. Dragging sets the level shown and sends each lamp a
 * packet in its own format. On and off send state changes, with a warning before turning off when
 * a battery lamp is present. The battery gauge appears for a single lamp only, and a level is sent
 * again until the lamp reports it. Each test starts from a fresh agreed launch; oldLamp and
 * newLamp produce the two formats that oldPacket and newPacket build. tab, touch and idle run the
 * looper so writes land before each assertion.
 */
package com.ralrirex.als;

import static com.ralrirex.als.FakeLamp.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ControlTest {
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        activity = AppHost.launchAgreed();
    }

    /** A lamp that does not answer the version query: ver 0. */
    private FakeLamp oldLamp(String addr, int listIndex) throws Exception {
        // No version reply is ever sent; the 1800 ms idle lets the app carry on without one.
        FakeLamp lamp = LampListTest.connectedLamp(activity, addr, listIndex);
        AppHost.idle(1800);
        return lamp;
    }

    /** A lamp that answers the version query with 0x287 or 0x289: ver 1. */
    private FakeLamp newLamp(String addr, int listIndex, int version) throws Exception {
        FakeLamp lamp = LampListTest.connectedLamp(activity, addr, listIndex);
        // The idle before the reply gives the app time to send its query. The reply splits the
        // version over two bytes: 0x287 becomes 0x28 and 0x70.
        AppHost.idle(600);
        lamp.send(bytes(0x00, 0x0A, 0x4B, 0x3F, 0x31, 0x46, 0x30, 0x00, version >> 4, (version & 0xF) << 4));
        AppHost.idle(300);
        return lamp;
    }

    private void tab(int id) {
        activity.findViewById(id).performClick();
        // The short idle runs whatever the click posted.
        AppHost.idle(20);
    }

    /**
     * Replaces the last byte with the sum of all earlier bytes, taken as signed Java bytes, XOR
     * 0xA5. For oldPacket(1, 50): 0+9+75+62+50+59+1+50 = 306 = 0x132; XOR 0xA5 gives 0x197, and
     * the byte cast keeps 0x97.
     */
    private static byte[] withChecksum(int... values) {
        byte[] out = bytes(values);
        int sum = 0;
        for (int i = 0; i < out.length - 1; i++) {
            sum += out[i];
        }
        out[out.length - 1] = (byte) (sum ^ 0xA5);
        return out;
    }

    /**
     * oldPacket gives nine bytes and newPacket ten. They differ in the second byte and from the
     * sixth byte on, and both end in the checksum.
     */
    static byte[] oldPacket(int state, int pwm) {
        return withChecksum(0x00, 0x09, 0x4b, 0x3e, 0x32, 0x3b, state, pwm, 0);
    }

    static byte[] newPacket(int state, int pwm) {
        return withChecksum(0x00, 0x0A, 0x4b, 0x3e, 0x32, 0x46, 0x31, state, pwm, 0);
    }

    private void touch(int action, float y) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event at x 100, sent through the activity so its own touch handling
        // sees it. The 300 ms idle lets the resulting writes arrive.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 100, y, 0));
        AppHost.idle(300);
    }

    private int shownResource(int id) {
        // The resource id the ImageView's drawable was loaded from, as Robolectric recorded it,
        // which identifies the image shown.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void dragSetsLevelAndSendsEachLampItsPacket() throws Exception {
        FakeLamp old = oldLamp("00:95:69:00:00:01", 0);
        FakeLamp fresh = newLamp("00:95:69:00:00:02", 1, 0x287);
        tab(R.id.tv_control);
        // The control tab hides the pager.
        assertEquals(View.GONE, activity.findViewById(R.id.viewpager).getVisibility());
        float unit = AppHost.<Float>get(activity, "pwmUnit");
        // The first move goes up by two units and one pixel and ends at y 99, so both points stay
        // on screen.
        float y = 2 * unit + 100;

        touch(MotionEvent.ACTION_DOWN, y);
        touch(MotionEvent.ACTION_MOVE, y - 2 * unit - 1);
        assertEquals("60%", ((TextView) activity.findViewById(R.id.pwm_value)).getText().toString());
        assertEquals(R.drawable.light60, shownResource(R.id.led_progress));
        assertArrayEquals(oldPacket(1, 50), old.last());
        assertArrayEquals(newPacket(1, 50), fresh.last());

        // Moving five units below the start lowers the level to 20%, which is pwm 10.
        touch(MotionEvent.ACTION_MOVE, y + 5 * unit);
        assertEquals("20%", ((TextView) activity.findViewById(R.id.pwm_value)).getText().toString());
        assertArrayEquals(oldPacket(1, 10), old.last());
        // Counts taken before the release show that lifting the finger sends exactly one more
        // packet to each lamp. The new-format lamp's packet carries the final level.
        int oldWrites = old.written.size(), newWrites = fresh.written.size();
        touch(MotionEvent.ACTION_UP, y + 5 * unit);
        assertEquals(oldWrites + 1, old.written.size());
        assertEquals(newWrites + 1, fresh.written.size());
        assertArrayEquals(newPacket(1, 10), fresh.last());
    }

    @Test
    public void onAndOffWithWarningForBatteryLamp() throws Exception {
        FakeLamp old = oldLamp("00:95:69:00:00:01", 0);
        FakeLamp battery = newLamp("00:95:69:00:00:02", 1, 0x289);
        tab(R.id.tv_control);
        // On sends state 1 with pwm 10 to both lamps.
        tab(R.id.btn_on);
        AppHost.idle(300);
        assertArrayEquals(oldPacket(1, 10), old.last());
        assertArrayEquals(newPacket(1, 10), battery.last());

        tab(R.id.btn_off);
        // With the 0x289 lamp present, off shows a dialog instead of writing.
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        int writes = old.written.size() + battery.written.size();
        // Cancel leaves both lamps' write counts unchanged.
        warning.findViewById(R.id.btn_cancel).performClick();
        AppHost.idle(300);
        assertEquals(writes, old.written.size() + battery.written.size());

        tab(R.id.btn_off);
        Dialog again = ShadowDialog.getLatestDialog();
        // Confirm sends state 0 and keeps pwm 10.
        again.findViewById(R.id.btn_confirm).performClick();
        AppHost.idle(300);
        assertArrayEquals(oldPacket(0, 10), old.last());
        assertArrayEquals(newPacket(0, 10), battery.last());

        // This is the report that batteryGaugeForOneLampOnly shows with the charging images. After
        // it, off writes at once, and the latest dialog is still the earlier one.
        battery.send(bytes(0x00, 0x0A, 0x4B, 0x3F, 0x31, 0x46, 0x32, 0x53, 10, 0x00));
        tab(R.id.btn_on);
        tab(R.id.btn_off);
        AppHost.idle(600);
        assertEquals("a charging lamp is turned off without asking", again, ShadowDialog.getLatestDialog());
        assertArrayEquals(newPacket(0, 10), battery.last());
    }

    @Test
    public void batteryGaugeForOneLampOnly() throws Exception {
        FakeLamp lamp = newLamp("00:95:69:00:00:01", 0, 0x287);
        tab(R.id.tv_control);
        View gauge = activity.findViewById(R.id.ll_battery);
        // Traced through this test: 0x53 in this position gives 60% with battery_progress5 and the
        // charging images. 0x91 gives 100% with the battery images, and 0x01 hides the gauge.
        lamp.send(bytes(0x00, 0x0A, 0x4B, 0x3F, 0x31, 0x46, 0x32, 0x53, 10, 0x00));
        assertEquals(View.VISIBLE, gauge.getVisibility());
        assertEquals("60%", ((TextView) activity.findViewById(R.id.battery_value)).getText().toString());
        assertEquals(R.drawable.battery_progress5, shownResource(R.id.battery_progress));
        assertEquals(R.drawable.charging_empty, shownResource(R.id.battery_top));
        assertEquals(R.drawable.charging_full, shownResource(R.id.battery_bottom));
        lamp.send(bytes(0x00, 0x0A, 0x4B, 0x3F, 0x31, 0x46, 0x32, 0x91, 10, 0x00));
        assertEquals("100%", ((TextView) activity.findViewById(R.id.battery_value)).getText().toString());
        assertEquals(R.drawable.battery_empty, shownResource(R.id.battery_top));
        assertEquals(R.drawable.battery_full, shownResource(R.id.battery_bottom));
        lamp.send(bytes(0x00, 0x0A, 0x4B, 0x3F, 0x31, 0x46, 0x32, 0x01, 10, 0x00));
        assertEquals(View.GONE, gauge.getVisibility());

        // With a second lamp connected, the same report no longer makes the gauge visible.
        tab(R.id.tv_lamps);
        newLamp("00:95:69:00:00:02", 1, 0x287);
        tab(R.id.tv_control);
        lamp.send(bytes(0x00, 0x0A, 0x4B, 0x3F, 0x31, 0x46, 0x32, 0x53, 10, 0x00));
        assertNotEquals(View.VISIBLE, gauge.getVisibility());
    }

    @Test
    public void levelIsSentAgainUntilTheLampReportsIt() throws Exception {
        FakeLamp lamp = oldLamp("00:95:69:00:00:01", 0);
        tab(R.id.tv_control);
        // On is written, and since no matching report follows, it is written exactly once more
        // within 1200 ms.
        tab(R.id.btn_on);
        AppHost.idle(300);
        int writes = lamp.written.size();
        AppHost.idle(1200);
        assertEquals("the row still says off: sent again", writes + 1, lamp.written.size());
        assertArrayEquals(oldPacket(1, 10), lamp.last());

        tab(R.id.btn_on);
        AppHost.idle(300);
        // Once the lamp reports back, no further write follows within 1200 ms.
        lamp.send(bytes(0x00, 0x09, 0x4B, 0x3F, 0x31, 0x3B, 0x51, 10, 0x00));
        writes = lamp.written.size();
        AppHost.idle(1200);
        assertEquals(writes, lamp.written.size());
    }
}
