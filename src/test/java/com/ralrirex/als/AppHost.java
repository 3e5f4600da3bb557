/*
 * Brings the app up under Robolectric in the order Android would, and offers reflection and looper
 * helpers. startService resets the BLEDeviceManager and MyDbHelper statics a previous test left
 * behind. It then enables the shadow Bluetooth adapter, creates the service and routes binds to
 * its binder. launch then grants permissions, enables GPS, sets up MainActivity and delivers the
 * service start the activity made. Tests reach the service and activity through the static fields
 * and drive time with idle and await.
 */
package com.ralrirex.als;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;



import com.ralrirex.normalLib.BLEDeviceManager;
import com.ralrirex.normalLib.MyDbHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collection;
import java.util.Map;

/**
 * Starts the app as Android would: BLEDeviceManager created for the bind, then MainActivity, whose
 * started service intent goes to the service's onStartCommand. The
 * service and its helpers keep static state in one JVM, so each start clears it first.
 */
public class AppHost {
    public static BLEDeviceManager service;
    public static ActivityController<MainActivity> controller;

    public static BLEDeviceManager startService() throws Exception {
        // Without these resets, a later test in the same JVM would reuse a helper, database and
        // singleton built on the previous test's Application.
        for (String name : new String[]{"dbHelper", "db", "instance", "repeatRunnable"}) {
            setStatic(BLEDeviceManager.class, name, null);
        }
        setStatic(MyDbHelper.class, "instance", null);
        setStatic(BLEDeviceManager.class, "mConnected", false);
        setStatic(BLEDeviceManager.class, "autoConnect", false);
        // Cleared in place, so entries from the previous test do not carry into this one.
        for (String name : new String[]{"mBTGattMap", "mBTWriteCharaMap", "mRssiMap"}) {
            ((Map<?, ?>) getStatic(BLEDeviceManager.class, name)).clear();
        }
        for (String name : new String[]{"sendQueue", "mRssiBuffer", "mRssiBufferAlt"}) {
            ((Collection<?>) getStatic(BLEDeviceManager.class, name)).clear();
        }
        MainActivity.mainCallback = null;
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Switched on before the service is created, so anything the service checks at creation
        // finds Bluetooth on.
        shadowOf(adapter).setEnabled(true);
        service = Robolectric.buildService(BLEDeviceManager.class).create().get();
        // Any bindService for this component now receives this service's binder, connecting the
        // activity to this instance instead of a new one.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BLEDeviceManager.class), service.onBind(null));
        return service;
    }

    /** The service and MainActivity, with the permissions and location the app asks for. */
    public static MainActivity launch() throws Exception {
        startService();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // setup runs create, start, postCreate, resume and visible, so the activity's start-up
        // code has run on return.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Android hands the intent that MainActivity started to the service's onStartCommand.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        // Runs the main-looper work those start-up steps posted, up to 100 ms ahead.
        idle(100);
        return controller.get();
    }

    /** A start after the user agreed to the privacy policy. */
    public static MainActivity launchAgreed() throws Exception {
        // commit writes synchronously, so the flag is stored before MainActivity reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("light", Context.MODE_PRIVATE).edit().putBoolean("isAgree", true).commit();
        return launch();
    }

    /** Idles the main looper, letting the app's worker threads run, until done holds (at most 5 s). */
    public static boolean await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Each pass advances the looper 10 ms and sleeps 10 ms of real time so background threads
        // can progress. The 250 passes bound the wait, and a final check decides the result.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            idle(10);
            Thread.sleep(10);
        }
        return done.getAsBoolean();
    }

    public static void idle(long ms) {
        // Advances the paused main looper's clock by ms and runs every task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    public static Object getStatic(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // Field.set unboxes a Boolean for a boolean field, and null clears a reference.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(Object target, String name) throws Exception {
        // getDeclaredField looks only at the target's own class, so fields inherited from a
        // superclass are not found.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(target);
    }
}
