/*
 * Checks MainActivity's ViewPager flow: page 0 holds the agreement, 1 the lamps, 2 more and 3
 * help, together with the top bar's visibility, a notice dialog shown once, back-key handling and
 * the WebActivity launch. The page() helper reads the pager's current item, and click() performs a
 * click and then waits 10 ms so that posted work runs before the checks. AppHost.launch() gives a
 * fresh first start, and AppHost.launchAgreed() starts with the agreement already accepted.
 */
package com.ralrirex.als;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private static int page(MainActivity activity) {
        return ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem();
    }

    private static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        AppHost.idle(10);
    }

    /**
     * The notice is timed: no dialog exists after 400 ms, and one is showing after another 200 ms.
     * Its cancel button is hidden, so confirming is the only way out, and confirming sets
     * MainActivity.getIsNotify().
     */
    @Test
    public void agreementComesFirstThenLampListAndNoticeOnce() throws Exception {
        MainActivity activity = AppHost.launch();
        assertEquals(0, page(activity));
        click(activity, R.id.tv_more);
        assertEquals("tabs do nothing before the agreement", 0, page(activity));

        click(activity, R.id.btn_agree);
        assertEquals(1, page(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_top).getVisibility());
        AppHost.idle(400);
        assertNull(ShadowDialog.getLatestDialog());
        AppHost.idle(200);
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        assertEquals(activity.getString(R.string.notify_title), ((TextView) notice.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(activity.getString(R.string.notify_msg), ((TextView) notice.findViewById(R.id.tv_message)).getText().toString());
        assertEquals(View.GONE, notice.findViewById(R.id.btn_cancel).getVisibility());
        notice.findViewById(R.id.btn_confirm).performClick();
        assertFalse(notice.isShowing());
        assertTrue(MainActivity.getIsNotify());

        // A second launch opens straight on page 1 with the top bar shown, so the agreement is
        // remembered from the first launch.
        MainActivity later = AppHost.launch();
        assertEquals(1, page(later));
        assertEquals(View.VISIBLE, later.findViewById(R.id.ll_top).getVisibility());
    }

    /**
     * The help page hides the top bar. Back steps from help to page 2 without finishing, and only
     * a back press on page 2 finishes the activity. A volume key changes nothing on either page.
     */
    @Test
    public void moreHelpAndKeys() throws Exception {
        MainActivity activity = AppHost.launchAgreed();
        click(activity, R.id.tv_more);
        assertEquals(2, page(activity));
        click(activity, R.id.tv_help);
        assertEquals(3, page(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.ll_top).getVisibility());

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals("other keys do nothing on the help page", 3, page(activity));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppHost.idle(10);
        assertEquals(2, page(activity));
        assertFalse(activity.isFinishing());

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse("a volume key leaves the app open", activity.isFinishing());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    /**
     * The WebActivity is built from the intent that was actually started, so the check covers what
     * the More page put into that intent. The WebView is found as the first child of the content
     * view.
     */
    @Test
    public void documentEntryOpensWebActivityOnThatFile() throws Exception {
        MainActivity activity = AppHost.launchAgreed();
        click(activity, R.id.tv_more);
        click(activity, R.id.tv_contact);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), started.getComponent().getClassName());

        WebActivity web = Robolectric.buildActivity(WebActivity.class, started).setup().get();
        WebView view = (WebView) ((android.view.ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file://" + WebActivity.BASE + WebActivity.CONTACT_US, shadowOf(view).getLastLoadedUrl());
    }
}
