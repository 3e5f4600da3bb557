/*
 * Events a registered listener receives, each naming the device address concerned: connection
 * state, device list changes, received bytes and send status.
 */
package com.ralrirex.normalLib;

import com.ralrirex.normalLib.BLEDeviceManager.BLE_STATE_TYPE;
import com.ralrirex.normalLib.BLEDeviceManager.BLE_UPDATE_LIST_TYPE;

/**
 * Events of BLEDeviceManager, delivered by BleRunnable on the handler of the registered
 * BLECallbackItem.
 */
public interface BLECallback {
    void on_connection_state_changed(BLE_STATE_TYPE stateType, String btAddr);

    void on_update_device_list(BLE_UPDATE_LIST_TYPE updateType, String btAddr);

    void on_recv_dat(byte[] dat, String btAddr);

    void on_send_dat(int status, String btAddr);
}
