/*
 * Lets a test play one lamp over Robolectric's Bluetooth shadows. A test calls advertise so the
 * service's scan callbacks see the lamp, and waits for the service to open a BluetoothGatt to it.
 * It then calls accept, which gives that connection a service with notify and write
 * characteristics, wraps the app's callback to record every write, and reports the connection.
 * After that, send pushes a notification to the app, drop disconnects, and written and last show
 * what the app wrote. send and drop need accept first, because they use the gatt and callback it
 * stores.
 */
package com.ralrirex.als;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.ralrirex.normalLib.BLEDeviceManager;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A lamp played through Robolectric's Bluetooth shadows: it advertises to the scan callbacks the
 * service registered, answers the BluetoothGatt the service opened with its services, records
 * what the app writes to it and sends notifications.
 */
public class FakeLamp {
    /** Flags, then the manufacturer data FF FF C0 FF 03. */
    public static final byte[] RECORD = {0x02, 0x01, 0x06, 0x06, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xC0, (byte) 0xFF, 0x03};
    public static final String WRITE_UUID = "0000ffb2-0000-1000-8000-00805f9b34fb";
    public static final String NOTIFY_UUID = "0000ffa3-0000-1000-8000-00805f9b34fb";

    public final String addr;
    public final BluetoothDevice device;
    /**
     * Copies of every value the app wrote, oldest first. Only writes made after accept are
     * recorded.
     */
    public final List<byte[]> written = new ArrayList<>();
    public BluetoothGatt gatt;
    /**
     * The app's own GATT callback, captured in accept before the recording wrapper replaces it.
     */
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;

    public FakeLamp(String addr, String name) {
        this.addr = addr;
        device = ShadowBluetoothDevice.newInstance(addr);
        shadowOf(device).setName(name);
    }

    public FakeLamp advertise() {
        return advertise(RECORD);
    }

    public FakeLamp advertise(byte[] record) {
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            // Every registered scan callback gets the same device, rssi -60 and record, as if each
            // had heard the advertisement.
            callback.onLeScan(device, -60, record);
        }
        AppHost.idle(20);
        return this;
    }

    /** The BluetoothGatt the service opened to this lamp, or null. */
    public BluetoothGatt opened() throws Exception {
        // Read straight from the service's static map by address. It is null until the service has
        // opened a connection to this address.
        return (BluetoothGatt) ((Map<?, ?>) AppHost.getStatic(BLEDeviceManager.class, "mBTGattMap")).get(addr);
    }

    public FakeLamp accept() throws Exception {
        return accept(WRITE_UUID, NOTIFY_UUID);
    }

    /** Answers the connection the service opened: connected, then services with these characteristics. */
    public FakeLamp accept(String writeUuid, String notifyUuid) throws Exception {
        gatt = opened();
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        app = shadow.getGattCallback();
        // Passing the same UUID for both gives one characteristic that notifies and also takes
        // writes.
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("0000ffb0-0000-1000-8000-00805f9b34fb"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notify = new BluetoothGattCharacteristic(UUID.fromString(notifyUuid),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
        // The descriptor uses the same UUID as SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG,
        // so the app can write it on this characteristic.
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
        service.addCharacteristic(notify);
        if (!writeUuid.equals(notifyUuid)) {
            service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(writeUuid),
                    BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        }
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        // The wrapper forwards each event to the app's callback unchanged, but records writes
        // first. Each value is cloned, so a recorded entry keeps the bytes of that write.
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                written.add(c.getValue().clone());
                app.onCharacteristicWrite(g, c, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
                app.onReadRemoteRssi(g, rssi, status);
            }
        });
        // Reported only after the wrapper is installed, so the events this connection starts pass
        // through the wrapper.
        shadow.notifyConnection(addr);
        AppHost.idle(20);
        return this;
    }

    public void send(byte... data) {
        notify.setValue(data);
        // Goes straight to the app's callback; the wrapper does not handle notifications.
        app.onCharacteristicChanged(gatt, notify);
        AppHost.idle(20);
    }

    /** The lamp goes out of reach (or off): a disconnect with status 0. */
    public void drop() {
        shadowOf(gatt).notifyDisconnection(addr);
        AppHost.idle(20);
    }

    public byte[] last() {
        // Null before any recorded write.
        return written.isEmpty() ? null : written.get(written.size() - 1);
    }

    public static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // The cast keeps the low eight bits, so 0xFF and -1 both give the byte 0xFF.
            out[i] = (byte) values[i];
        }
        return out;
    }
}
