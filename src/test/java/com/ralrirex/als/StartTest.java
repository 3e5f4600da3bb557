/*
 * Runs the app's first start and prints a one-line summary of what came up, then asserts the same
 * facts. The summary covers the bound BLEDeviceManager, one LE scan callback, the agreement page
 * on screen with the top bar hidden, and a foreground notification with id 1 on a channel named
 * after the app. AppHost.get reads the activity's mBleManager and askIsAgreeFragment.
 */
package com.ralrirex.als;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.ralrirex.normalLib.BLEDeviceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start, as the README's start command runs it: it prints what came up. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartBindsServiceStartsScanAndShowsAgreementPage() throws Exception {
        MainActivity activity = AppHost.launch();
        BLEDeviceManager bound = AppHost.get(activity, "mBleManager");
        int scans = shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().size();
        ViewPager pager = activity.findViewById(R.id.viewpager);
        boolean agreementShown = ((AskIsAgreeFragment) AppHost.get(activity, "askIsAgreeFragment")).isResumed();
        int foregroundId = shadowOf(bound).getLastForegroundNotificationId();
        Notification foreground = shadowOf(bound).getLastForegroundNotification();
        CharSequence channel = activity.getSystemService(NotificationManager.class).getNotificationChannel(foreground.getChannelId()).getName();
        // The summary is printed before any assertion, so it still appears when one of the checks
        // below fails.
        System.out.println("MainActivity up: BLEDeviceManager bound=" + (bound != null) + ", scan callbacks=" + scans
                + ", page=" + pager.getCurrentItem() + " (0 agreement, 1 lamps, 2 more, 3 help), agreement shown=" + agreementShown
                + ", top bar " + (activity.findViewById(R.id.ll_top).getVisibility() == View.VISIBLE ? "shown" : "hidden")
                + ", foreground notification id=" + foregroundId + " on channel \"" + channel + "\"");
        // The service bound to the activity is the same instance the other tests take from
        // AppHost.service.
        assertSame(AppHost.service, bound);
        assertEquals(1, scans);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_top).getVisibility());
        assertEquals(1, foregroundId);
        assertEquals(activity.getString(R.string.app_name), channel.toString());
        assertFalse(activity.isFinishing());
    }
}
