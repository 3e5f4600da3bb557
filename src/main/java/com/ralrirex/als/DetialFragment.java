/*
 * Shows the scanned BLE devices in a list and drives, per device, a version-then-state query
 * exchange over the shared BLEDeviceManager. Connection, list-update and receive callbacks from
 * the manager re-read the scan table and push it into MyAdapter. On service discovery it sends a
 * version request after 500 ms and arms a timeout flag. A version reply marks the device as
 * new-protocol and asks for its state. If no reply comes within 1150 ms, the device is treated as
 * old-protocol and sent the old state request instead. Rows also support choosing a device, which
 * connects to it, and renaming it inline with the soft keyboard.
 */
package com.ralrirex.als;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.ralrirex.als.utils.SoftKeyBoardListener;
import com.ralrirex.normalLib.BLECallback;
import com.ralrirex.normalLib.BLECallbackItem;
import com.ralrirex.normalLib.BLEDeviceManager;
import com.ralrirex.normalLib.BLEUtil;
import com.ralrirex.normalLib.DeviceBean;
import com.ralrirex.normalLib.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

public class DetialFragment extends Fragment implements BLECallback, MainActivity.MainCallback{

    private final String TAG = "DetialF";

    private ListView listView;
    public MyAdapter adapter;
    private Context context;
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Static, so every instance of the fragment posts its runnables and BLE callbacks to this one
     * Handler.
     */
    private static Handler mHandler = new Handler();
    private BLEDeviceManager mBleManager;
    private BLECallbackItem mBleCallback;
    private Runnable getInfoRunnable;

    List<DeviceBean> scanItems;  //  Contains the device list discovered.

    /**
     * The row position whose EditText was last touched, or -1 when no rename is in progress;
     * keyBoardHide resets it to -1.
     */
    private int mTouchItemPosition = -1;
    /**
     * True while the soft keyboard is shown; while it is true, name clicks are ignored and the row
     * in mTouchItemPosition renders its EditText.
     */
    private boolean isKeyFlag = false;
    InputMethodManager imm;
    private String rename;
    private int touchFlag=0;

    byte [] pwmTitle={20, 40, 60, 80, 100};

    /**
     * The last byte is not final: onCreate overwrites index 7 with calc_checksum over the first
     * seven bytes before any request is sent.
     */
    byte [] get_led_version = new byte[] {0x00, 0x08, 0x4b, 0x3e, 0x30, 0x46, 0x30, (byte)0x92};
    byte [] get_led_state = new byte[] {0x00, 0x07, 0x4b, 0x3e, 0x30, 0x3b, 0x5e};
    byte [] get_led_state_new = new byte[] {0x00, 0x08, 0x4b, 0x3e, 0x30, 0x46, 0x32, (byte)0x9c};

    /**
     * Caches the row's views in the convertView tag so that recycled rows skip findViewById.
     */
    class ViewHolder {
        EditText led_name_et;
        TextView led_name_tv;
        LinearLayout ll_name;
        LinearLayout layout;
        RelativeLayout ll_rename;
    }

    public interface MyListener {
        public void showMessage(String title, String body);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate DetialFragment");

        get_led_version[7] = calc_checksum(get_led_version, 7);
        Log.d(TAG, "get_led_version: " + BLEUtil.byte2HexStr(get_led_version));
    }

    /**
     * Adds the first len bytes as signed Java bytes into a short, XORs the sum with 0xA5 and keeps
     * the low 8 bits. For example, {0x01, 0x02} with len 2 sums to 3, and 3 ^ 0xA5 gives 0xA6.
     * Bytes of 0x80 and above count as negative, so 0x92 adds -110.
     */
    public byte calc_checksum(byte[] buf, int len)
    {
        int i;
        short checksum=0;
        for (i=0; i<len; i++)
        {
            checksum += buf[i];
        }

        // Casting before the return keeps only the low byte, so any overflow of the sum beyond 8
        // bits is dropped.
        checksum = (byte)(checksum ^ 0xA5);

        Log.d(TAG, "<><> checksum: " + String.format("%x",(byte)checksum));
        return (byte)checksum;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, " onDestroy DetialFragment");
        super.onDestroy();
    }



    @Override
    public void onResume() {
        Log.d(TAG, "onResume DetialFragment");
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.d(TAG, " onPause DetialFragment");
        super.onPause();
    }

    @Override
    public void onStart() {
        Log.d(TAG, " onStart DetialFragment");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop DetialFragment");
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        Log.d(TAG, "onDetach");
        super.onDetach();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        Log.d(TAG, "setUserVisibleHint "+isVisibleToUser);
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, " onCreateView");
        View view = inflater.inflate(R.layout.fragment_detial, container, false);
        initView(view);


        // Keyboard visibility drives the rename UI. Hiding the keyboard ends editing for every row
        // and redraws the list, so the EditText goes back to a TextView.
        SoftKeyBoardListener.setListener(getActivity(), new SoftKeyBoardListener.OnSoftKeyBoardChangeListener() {

            @Override
            public void keyBoardShow(int height) {

                isKeyFlag = true;

            }

            @Override
            public void keyBoardHide(int height) {

                isKeyFlag = false;
                mTouchItemPosition = -1;
                adapter.notifyDataSetChanged();

            }
        });

        return view;
    }


    /**
     * Also registers this fragment both as the manager's BLE callback, through BLECallbackItem and
     * the shared handler, and as MainActivity's static mainCallback. After this,
     * update_detail_list and the on_* callbacks can arrive.
     */
    private void initView(View view) {
             listView = view.findViewById(R.id.listView);
             adapter = new MyAdapter(getActivity());

             listView.setAdapter(adapter);

             mBleManager = BLEDeviceManager.getInstance();
             mBleCallback = new BLECallbackItem(DetialFragment.this, mHandler);
             mBleManager.API_register_BLE_callback(mBleCallback);

             MainActivity.mainCallback = DetialFragment.this;
    }


    /**
     * Fills the list with five fake beans that share one address, with the third named
     * differently, then hands them to the adapter. scanItems must already be non-null.
     */
    public void test() {

        DeviceBean bean;

        for (int i=0; i<5; i++) {
             bean  =new DeviceBean();
             bean.btAddr = "11:22:33:44:55:66";
             scanItems.add(bean);
             if (i==2) {
                 bean.name = "abc";
             } else {
                 bean.name = "WORK LIGHT";
             }
        }

        Log.d(TAG, "NNNNN test scanItems:" + scanItems.size());
        adapter.setDeviceList(scanItems);
    }

    /**
     * Keeps its own copy of the device list, so later changes to scanItems do not reach the rows
     * until setDeviceList is called again.
     */
    public class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        private List<DeviceBean> devices = new ArrayList<>();
        private Context context;

        public MyAdapter(Context context) {
             this.context = context;
             mInflater = LayoutInflater.from(context);
             Log.e(TAG, "ADAPTER NEW");
        }

        /**
         * Replaces the contents rather than keeping the caller's list; a null list leaves the
         * adapter empty.
         */
        public void setDeviceList(List<DeviceBean> list)
        {
             devices.clear();
             if (list != null)
             {
                 devices.addAll(list);
             }
             notifyDataSetChanged();
        }

        public void clearDeviceList()
        {
             if (devices != null)
             {
                 devices.clear();
             }
             notifyDataSetChanged();
        }


        @Override
        public int getCount() {
             return devices == null ? 0 : devices.size();
        }

        @Override
        public Object getItem(int position) {
             return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            synchronized(this) {
                // With an empty list the recycled view, possibly null, is returned unchanged.
                if (devices.size() == 0) {return convertView;}
                ViewHolder holder = null;
                if (convertView == null) {
                     holder = new ViewHolder();
                     convertView = LayoutInflater.from(context).inflate(R.layout.list_item_detial, null);
                     holder.led_name_et = convertView.findViewById(R.id.et_name);
                     holder.led_name_tv = convertView.findViewById(R.id.tv_name);
                     holder.ll_rename = convertView.findViewById(R.id.ll_rename);
                     holder.layout = convertView.findViewById(R.id.layout);
                     holder.ll_name = convertView.findViewById(R.id.ll_name);
                     convertView.setTag(holder);
                } else {
                     holder = (ViewHolder) convertView.getTag();
                }
                //给控件赋值
                if (isKeyFlag && mTouchItemPosition != -1 && mTouchItemPosition==position) {
                     // The EditText shows only on the row last touched, and only while the
                     // keyboard is up; every other row shows the plain TextView.
                     holder.led_name_tv.setVisibility(View.GONE);
                     holder.led_name_et.setVisibility(View.VISIBLE);
                } else {
                     holder.led_name_tv.setVisibility(View.VISIBLE);
                     holder.led_name_et.setVisibility(View.GONE);
                }

                // The position is stored on the EditText so that the touch listener can record
                // which row is being edited.
                holder.led_name_et.setTag(position);
                holder.ll_name.setTag(position);
                final DeviceBean deviceBean = devices.get(position);
                Log.d(TAG, "aaaaaa isConnnected:" + deviceBean.isConnected + " isOpen:" + deviceBean.isOPen);

                // A connected state takes priority over a chosen state; a device that is neither
                // gets grey text on a white background.
                if(deviceBean.isConnected()){
                     holder.led_name_et.setTextColor(getResources().getColor(R.color.white));
                     holder.led_name_tv.setTextColor(getResources().getColor(R.color.white));
                     holder.ll_name.setBackgroundColor(getResources().getColor(R.color.color_97694B));
                } else if(deviceBean.isChoose()){
                     holder.led_name_et.setTextColor(getResources().getColor(R.color.white));
                     holder.led_name_tv.setTextColor(getResources().getColor(R.color.white));
                     holder.ll_name.setBackgroundColor(getResources().getColor(R.color.color_3397694B));
                }else {
                     holder.led_name_et.setTextColor(getResources().getColor(R.color.color_8A8D8F));
                     holder.led_name_tv.setTextColor(getResources().getColor(R.color.color_8A8D8F));
                     holder.ll_name.setBackgroundColor(getResources().getColor(R.color.white));
                }

                // A name saved in the device-info table by a rename takes precedence over the name
                // carried by the scan bean.
                DeviceInfo device = mBleManager.API_DB_deviceInfo_get_item(deviceBean.btAddr);

                if (null != device) {
                     holder.led_name_et.setText(device.name);
                     holder.led_name_tv.setText(device.name);
                } else {
                     holder.led_name_et.setText(deviceBean.name);
                     holder.led_name_tv.setText(deviceBean.name);
                }

                final ViewHolder finalHolder = holder;

                // Toggles selection. Unchoosing disconnects the device at once. Choosing is
                // allowed only when API_DB_device_dump_choose returns a positive count; in that
                // case it records the choice in the table and connects. Colours are changed on the
                // holder directly instead of through notifyDataSetChanged.
                holder.ll_name.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(isKeyFlag){
                             return;
                        }
                        //  click to choose or unchoose a device

                        if(deviceBean.isChoose == 1){
                             deviceBean.isChoose = 0;
                             finalHolder.led_name_et.setTextColor(getResources().getColor(R.color.color_8A8D8F));
                             finalHolder.led_name_tv.setTextColor(getResources().getColor(R.color.color_8A8D8F));
                             finalHolder.ll_name.setBackgroundColor(getResources().getColor(R.color.white));

                             mBleManager.API_operate_device(BLEDeviceManager.BLE_OPT_TYPE.BLE_OPT_DISCONNECT_SINGLE, deviceBean.btAddr);

                             mBleManager.API_DB_table_show(BLEDeviceManager.BLE_TABLE_TYPE.BLE_TABLE_DBEAN);

                        } else {

                             if (mBleManager != null) {

                                  if (mBleManager.API_DB_device_dump_choose()>0) {
                                       deviceBean.isChoose = 1;
                                       finalHolder.led_name_et.setTextColor(getResources().getColor(R.color.white));
                                       finalHolder.led_name_tv.setTextColor(getResources().getColor(R.color.white));
                                       finalHolder.ll_name.setBackgroundColor(getResources().getColor(R.color.color_3397694B));

                                       mBleManager.API_DB_device_update(BLEDeviceManager.TABLE_DBEAN_TYPE.TABLE_DBEAN_UPDATE_CHOOSE, deviceBean.btAddr,
                                                "", 1, 0, 0, 0, 0, 0, 0, 0);

                                       mBleManager.API_operate_device(BLEDeviceManager.BLE_OPT_TYPE.BLE_OPT_CONNECT_SINGLE, deviceBean.btAddr);

                                  } else {
                                       // When no choice slot is left, the bean stays unchosen and
                                       // the user is shown the manager's link limit.
                                       int max = mBleManager.API_get_max_links();
                                       Toast.makeText(context, "Max links is " + max + ", select this devices failed.", Toast.LENGTH_SHORT).show();
                                       Log.d(TAG, "Max links is " + max + ", select this devices failed.");
                                  }

                                  mBleManager.API_DB_table_show(BLEDeviceManager.BLE_TABLE_TYPE.BLE_TABLE_DBEAN);
                             }

                        }

                    }
                });

                // Opens rename mode for this row unless another row is already being edited. The
                // synthetic down/up touch pair focuses the EditText and brings up the keyboard; it
                // also fires the touch listener below, which sets mTouchItemPosition.
                holder.ll_rename.setOnClickListener(v -> {

                     if (mTouchItemPosition != -1) {
                          return;
                     }

                     isKeyFlag = true;
                     finalHolder.led_name_et.setVisibility(View.VISIBLE);
                     finalHolder.led_name_tv.setVisibility(View.GONE);

                     //Gets edittext focus and opens the keyboard
                     MotionEvent touchEvent = MotionEvent.obtain(
                             SystemClock.uptimeMillis(),
                             SystemClock.uptimeMillis(),
                             MotionEvent.ACTION_DOWN,
                             finalHolder.led_name_et.getLeft() + 5,
                             finalHolder.led_name_et.getTop() + 5,
                             0
                     );
                     finalHolder.led_name_et.dispatchTouchEvent(touchEvent);
                     touchEvent = MotionEvent.obtain(
                             SystemClock.uptimeMillis(),
                             SystemClock.uptimeMillis(),
                             MotionEvent.ACTION_UP,
                             finalHolder.led_name_et.getLeft() + 5,
                             finalHolder.led_name_et.getTop() + 5,
                             0
                     );
                     finalHolder.led_name_et.dispatchTouchEvent(touchEvent);

                });

                holder.led_name_et.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {

                             // Returning false lets the EditText still handle the touch normally,
                             // taking focus and placing the cursor.
                             mTouchItemPosition = (int) view.getTag();
                         return false;
                    }
                });

                holder.led_name_et.setOnEditorActionListener(new TextView.OnEditorActionListener()
                {
                    @Override
                    public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
                    {
                        // On Done, the new name is written to the device-info table keyed by
                        // address, which is the source getView reads names from. The row then
                        // switches back to the TextView and the keyboard is toggled away, which
                        // triggers keyBoardHide.
                        if (actionId == EditorInfo.IME_ACTION_DONE)
                        {
                             rename = finalHolder.led_name_et.getText().toString();

                             mBleManager.API_DB_deviceInfo_update(BLEDeviceManager.TABLE_DINFO_TYPE.TABLE_DINFO_NAME,
                                     deviceBean.btAddr, rename, 0, 0, 0, 0);

                             mBleManager.API_DB_table_show(BLEDeviceManager.BLE_TABLE_TYPE.BLE_TABLE_DINFO);

                             finalHolder.led_name_tv.setText(rename);
                             finalHolder.led_name_tv.setVisibility(View.VISIBLE);
                             finalHolder.led_name_et.setVisibility(View.GONE);
                             showHideKey(getActivity());

                        }
                        // Returning false leaves the editor action to the default handling as
                        // well.
                        return false;
                    }
                });


                // Restores focus and puts the cursor at the end on the edited row after each
                // redraw, because recycled views otherwise keep stale focus.
                if (mTouchItemPosition == position) {
                     holder.led_name_et.requestFocus();
                     holder.led_name_et.setCursorVisible(true);
                     holder.led_name_et.setSelection(holder.led_name_et.getText().length());
                } else {
                     holder.led_name_et.clearFocus();
                     holder.led_name_et.setCursorVisible(false);
                }

                holder.led_name_et.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {

                        if(keyCode== KeyEvent.KEYCODE_DEL){
                             String name_x = finalHolder.led_name_et.getText().toString();
                             if(event.getAction() == KeyEvent.ACTION_DOWN && !TextUtils.isEmpty(name_x)){
                                  // Always removes the last character, wherever the cursor is,
                                  // once per press (on key down). Returning true consumes the
                                  // key, so the default delete does not also run.
                                  finalHolder.led_name_et.setText(name_x.substring(0,name_x.length()-1));
                                  finalHolder.led_name_et.setSelection(finalHolder.led_name_et.getText().length());
                             }
                             return true;
                        }
                        return false;
                    }
                });



                return convertView;
            }
        }
    }

    /**
     * Toggles the soft input, so it hides the keyboard only when the keyboard is currently shown.
     */
    public  static  void  showHideKey(Activity  activity){
             InputMethodManager imm= (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
             imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
     }


    /* Just be used for BLE STATE about scanned items */
    @Override
    public void on_connection_state_changed(BLEDeviceManager.BLE_STATE_TYPE stateType, String btAddr) {
        Log.d(TAG, "NNN DetailFragment on_connection_state_changed stateType:" + stateType + ", btAddr:" + btAddr);

        // Both disconnect cases and service discovery refresh the list from the scan table. Only
        // service discovery starts the version probe.
        switch (stateType) {
             case BLE_STATE_DISCONNECT_ALL:
             case BLE_STATE_DISCONNECT:
                 {
                      scanItems = mBleManager.API_DB_device_get_items(BLEDeviceManager.TABLE_DBEAN_TYPE.TABLE_DBEAN_SCAN, btAddr);
                      adapter.setDeviceList(scanItems);

                      break;
                 }

             case BLE_STATE_SERVICE_DISCOVER:
                 {
                      scanItems = mBleManager.API_DB_device_get_items(BLEDeviceManager.TABLE_DBEAN_TYPE.TABLE_DBEAN_SCAN, btAddr);
                      adapter.setDeviceList(scanItems);

                      // The 500 ms delay comes before getLedVer; that method then schedules the
                      // 1150 ms timeout check.
                      getInfoRunnable = new GetInfoRunnable(btAddr);
                      DetialFragment.mHandler.postDelayed(getInfoRunnable, 500);
                      break;
                 }

             default:
                 {
                      break;
                 }
        }

        mBleManager.API_DB_table_show(BLEDeviceManager.BLE_TABLE_TYPE.BLE_TABLE_DBEAN);

    }

    /* process for new led */
    private void processNewLed(byte[] value, String btAddr) {
        Log.d(TAG, "NNN new led, DetailFragment on_recv_data btAddr:" + btAddr + " data:" + BLEUtil.byte2HexStr(value));

        // Nine bytes is the minimum for the index checks and the state fields read below.
        if (value.length < 9) {
             Log.d(TAG, "NNN new led, DetailFragment data is invalid.");
             return;
        }


        // A new-protocol reply must carry these values at indexes 2, 3 and 5. Index 4 chooses the
        // reply kind and index 6 the operation.
        if ( (0x4b == value[2]) && (MainActivity.PKT_RESPONSE == value[3]) && (0x46 == value[5]) ) {

             if (MainActivity.PKT_RES_LED_STATE == value[4]) {
                  if (MainActivity.PKT_OPT_LED_VER == value[6]) {
                       if (value.length < 10) {
                            Log.d(TAG, "NNN new led, DetailFragment version data is invalid.");
                            return;
                       }
                       // Builds a 12-bit version from the byte at index 8 shifted left four, plus
                       // the high nibble of index 9. For example, 0x28 and 0x70 give 0x280 | 0x7 =
                       // 0x287, which is the first entry of supportVer.
                       int v1_ver = ((value[8] << 4) & 0x00000ff0);
                       int v2_ver = ((value[9] >> 4) & 0x0000000f);
                       int version = v1_ver | v2_ver;
                       isSupportLed(version, btAddr);

                       mBleManager.API_DB_table_show(BLEDeviceManager.BLE_TABLE_TYPE.BLE_TABLE_DBEAN);
                  } else if (MainActivity.PKT_OPT_LED_STATE == value[6]) {
                       // Index 7 is split into bits: the high nibble is stored as battery, bit 0
                       // as led_state and bit 1 as isCharging. For example, 0x53 gives battery 5,
                       // led_state 1 and isCharging 1. Index 8 is passed through as the pwm value.
                       int battery = (value[7] >> 4) & 0x0000000F;
                       int led_state = value[7] & 0x00000001;
                       int  isCharging = (value[7] >> 1) & 0x00000001;

                       Log.d(TAG, String.format("== DetailFragment get new led state successful, led state:%d, pwm:%d, battery:%d, isCharging:%d", led_state, value[8], battery, isCharging) + " addr:" + btAddr);

                       mBleManager.API_DB_device_update(BLEDeviceManager.TABLE_DBEAN_TYPE.TABLE_DBEAN_UPDATE_CHARGE, btAddr, led_state, value[8], 0, isCharging);

                       scanItems = mBleManager.API_DB_device_get_items(BLEDeviceManager.TABLE_DBEAN_TYPE.TABLE_DBEAN_SCAN, btAddr);
                       adapter.setDeviceList(scanItems);

                       mBleManager.API_DB_table_show(BLEDeviceManager.BLE_TABLE_TYPE.BLE_TABLE_DBEAN);
                  } else {
                       Log.d(TAG, "NNN new led the data is illegal, part1.");
                  }
             } else if ( (MainActivity.PKT_RES_ERROR == value[4]) && (MainActivity.PKT_OPT_LED_RETRANS == value[6]) ) {
                  Log.d(TAG, "NNN DetailFragment get new led retransmit request package again. addr:" + btAddr);
                  // An error reply that asks for retransmission resends the new-protocol state
                  // request.
                  getLedState(btAddr, get_led_state_new); // retransmit the data again.
             } else if ( (MainActivity.PKT_RES_PWM == value[4]) && (MainActivity.PKT_OPT_LED_CTL == value[6]) ) {
                  Log.d(TAG, String.format("== DetailFragment set new led pwm successful, led :0x%x, pwm:%d", value[7], value[8]));
             } else {
                  Log.d(TAG, "NNN new led the data is illegal, part2.");
             }
        } else {
             Log.d(TAG, "NNN new led the data is illegal, part3.");
        }

    }

    /* process for old led */
    private void processOldLed(byte[] value, String btAddr) {
        Log.d(TAG, "NNN old led, DetailFragment on_recv_data btAddr:" + btAddr + " data:" + BLEUtil.byte2HexStr(value));

        // Seven bytes covers the header and the index 5 check; state and pwm replies need an
        // eighth byte, which is checked below.
        if (value.length < 7) {
             Log.d(TAG, "NNN DetailFragment data is invalid.");
             return;
        }

        // Old-protocol packets must start with exactly these three bytes; anything else is only
        // logged.
        if ( (0x00 == value[0]) && (0x09 == value[1]) && (0x4b == value[2]) ) {
             if (MainActivity.PKT_RESPONSE == value[3]) {
                  if ( (MainActivity.PKT_RES_LED_STATE==value[4]) || (MainActivity.PKT_RES_PWM==value[4]) ) {
                       if (value.length < 8) {
                            Log.d(TAG, "NNN DetailFragment old led state data is invalid.");
                            return;
                       }
                       if (MainActivity.PKT_RES_LED_STATE == value[4]) {
                            // In the old format the state byte is at index 6: the high nibble is
                            // stored as battery and bit 0 as led_state, with pwm at index 7. No
                            // charging bit is read here.
                            int battery = (value[6] >> 4) & 0x0000000F;
                            int led_state = value[6] & 0x00000001;
                            Log.d(TAG, String.format("== DetailFragment get new led state successful, led state:%d, pwm:%d, battery:%d", led_state, value[7], battery) + " addr:" + btAddr);

                            mBleManager.API_DB_device_update(BLEDeviceManager.TABLE_DBEAN_TYPE.TABLE_DBEAN_UPDATE_OPWM, btAddr, "",
                                    0, 0, 0, 0,
                                    led_state, value[7], 0, 0);

                            scanItems = mBleManager.API_DB_device_get_items(BLEDeviceManager.TABLE_DBEAN_TYPE.TABLE_DBEAN_SCAN, btAddr);
                            adapter.setDeviceList(scanItems);

                            mBleManager.API_DB_table_show(BLEDeviceManager.BLE_TABLE_TYPE.BLE_TABLE_DBEAN);

                       } else {
                            Log.d(TAG, String.format("== DetailFragment set old led pwm successful, led :%d, pwm:%d", value[6], value[7]));
                       }
                  } else if ( (MainActivity.PKT_RES_ERROR == value[4]) && ( (0x3B == value[5]) || (0x3C == value[5]) ) ) {
                       // Either of the two values accepted at index 5 causes the old-protocol
                       // state request to be resent.
                       Log.d(TAG, "NNN DetailFragment get old led retransmit request package again. addr:" + btAddr);
                       getLedState(btAddr, get_led_state); // retransmit the data again.
                  } else {
                       Log.d(TAG, "NNN DetailFragment old led data is illegal, part1.");
                  }

             } else {
                  Log.d(TAG, "NNN DetailFragment it isn't a response package.");
             }
        } else {
             Log.d(TAG, "NNN DetailFragment the data is illegal, part2.");
        }
    }

    /**
     * Only versions in this array are marked supported. supportVerTest is not consulted by
     * isSupportLed.
     */
    private int [] supportVer = {0x287, 0x288, 0x289};
    private int [] supportVerTest = {0x287, 0x288, 0x289, 0x184, 0x198, 0x211, 0x213, 0x214};

    /**
     * Writes the version flag and the product id for the device either way. The flag is 1 for a
     * listed version, which also triggers a new-protocol state request, and 2 for any other
     * version. on_recv_dat later treats 1 as new, 0 as old and anything else as unsupported.
     */
    private boolean isSupportLed(int version, String btAddr) {

        for (int i=0; i<supportVer.length; i++) {
             if (version == supportVer[i]) {
                  Log.d(TAG, String.format("get new led version: 0x%02x is supported.", version));
                  mBleManager.API_DB_device_update(BLEDeviceManager.TABLE_DBEAN_TYPE.TABLE_DBEAN_UPDATE_VER, btAddr, "", 0, 0, 0, 0, 0, 0, 0, 1); // version support flag is 1 if this version is new.
                  mBleManager.API_DB_device_update(BLEDeviceManager.TABLE_DBEAN_TYPE.TABLE_DBEAN_UPDATE_PRODUCT_ID, btAddr, 0, 0, version,0);
                  getLedState(btAddr, get_led_state_new); // get led state
                  return true;
             }
        }

        mBleManager.API_DB_device_update(BLEDeviceManager.TABLE_DBEAN_TYPE.TABLE_DBEAN_UPDATE_VER, btAddr, "", 0, 0, 0, 0, 0, 0, 0, 2);    // led version invalid type.
        mBleManager.API_DB_device_update(BLEDeviceManager.TABLE_DBEAN_TYPE.TABLE_DBEAN_UPDATE_PRODUCT_ID, btAddr, 0,0, version, 0);

        Log.d(TAG, String.format("get new led version: 0x%02x isn't supported.", version));

        return false;
    }


    @Override
    public void on_send_dat(int status, String btAddr) {
    }

    @Override
    public void on_update_device_list(BLEDeviceManager.BLE_UPDATE_LIST_TYPE listType, String btAddr) {

        Log.d(TAG, "NNN on_update_device_list listType:" + listType + ", btAddr:" + btAddr);

        if (null != mBleManager) {
             scanItems = mBleManager.API_DB_device_get_items(BLEDeviceManager.TABLE_DBEAN_TYPE.TABLE_DBEAN_SCAN, btAddr);
             adapter.setDeviceList(scanItems);
        }
    }

    @Override
    public void on_recv_dat(byte[] value, String btAddr) {

        // A cleared flag means getLedVer is still waiting for a reply, so the first packet
        // afterwards is parsed as the new-protocol version reply. Setting the flag back also tells
        // TimeoutRunnable that a reply arrived.
        if (false == mBleManager.API_get_timeout(btAddr)) {
            mBleManager.API_set_timeout(btAddr, true);  // recover timeout status.
            processNewLed(value, btAddr);
            return;
        }

        // Only the first bean for this address is used. A missing bean, or a version flag of 0,
        // falls back to old-protocol parsing.
        List<DeviceBean> list = mBleManager.API_DB_device_get_items(BLEDeviceManager.TABLE_DBEAN_TYPE.TABLE_DBEAN_SINGLE, btAddr);
        DeviceBean device = null;

        if (list != null) {
             device = list.get(0);
        } else {
             Log.d(TAG, "!!!attention!!! abnormal, can't get device item. " + btAddr);
        }

        if ((null == device) || 0 == device.ver){
             processOldLed(value, btAddr);
        } else {
             if (1 == device.ver) {
                  processNewLed(value, btAddr);
             } else {
                  Log.d(TAG, "get new led pkt, but this version isn't support.");
             }
        }

    }

    /**
     * Clearing the flag before sending arms the version-reply path in on_recv_dat and the old-LED
     * fallback in TimeoutRunnable.
     */
    public void getLedVer(String btAddr) {
        Log.d(TAG, "NNN getLedVer, addr:" + btAddr);
        // Clearing the flag before sending arms the version-reply path in on_recv_dat and the
        // old-LED fallback in TimeoutRunnable.
        mBleManager.API_set_timeout(btAddr, false);

        mBleManager.API_send_data(BLEDeviceManager.SEND_DATA_TYPE.SEND_DATA_SINGLE, btAddr, get_led_version);
    }

    public void getLedState(String btAddr, byte[] value) {
        Log.d(TAG, "NNN getLedState, addr:" + btAddr);

        mBleManager.API_send_data(BLEDeviceManager.SEND_DATA_TYPE.SEND_DATA_SINGLE, btAddr, value);
    }

    /**
     * Runs on the shared handler after service discovery; it starts the version probe and
     * schedules the check that decides old versus new.
     */
    class GetInfoRunnable implements Runnable
    {
        String btAddr;

        public GetInfoRunnable(String btAddr) {
             this.btAddr = btAddr;
        }

        @Override
        public void run()
        {
            Log.d(TAG, "!!! <><><><>#### GetInfoRunnable addr: " + btAddr);
            getLedVer(btAddr);

            TimeoutRunnable timeoutRun = new TimeoutRunnable(btAddr);

            // 1150 ms is how long a version reply has to arrive before the device is treated as
            // old-protocol.
            DetialFragment.mHandler.postDelayed(timeoutRun, 1150);
        }
    }

    /**
     * Decides the protocol from the flag alone. If on_recv_dat has already set it back to true, a
     * reply came in and nothing more is done here.
     */
    class TimeoutRunnable implements Runnable
    {
        String btAddr;

        public TimeoutRunnable(String btAddr) {
             this.btAddr = btAddr;
        }

        @Override
        public void run()
        {

             // If the flag is still false, nothing answered the version request, so the flag is
             // reset and the old-protocol state request is sent.
             if (mBleManager.API_get_timeout(btAddr)) {
                  Log.d(TAG, "!!! <><><><>#### new led TimeoutRunnable addr: " + btAddr);
             } else {
                  Log.d(TAG, "!!! <><><><>#### old led TimeoutRunnable addr: " + btAddr);
                  mBleManager.API_set_timeout(btAddr, true);  // announce it's old led.
                  getLedState(btAddr, get_led_state); // it's old led the process is same to before.
             }

        }
    }

    /**
     * Called through MainActivity.mainCallback. It passes an empty address to reload the whole
     * scan table rather than a single device.
     */
    @Override
    public void update_detail_list() {
        scanItems = mBleManager.API_DB_device_get_items(BLEDeviceManager.TABLE_DBEAN_TYPE.TABLE_DBEAN_SCAN, "");
        adapter.setDeviceList(scanItems);

        if (null != scanItems) {
             Log.d(TAG, "NNN update_detail_list " + scanItems.size());
        } else {
             Log.d(TAG, "NNN update_detail_list ");
        }
    }

    /**
     * Maps the five accepted inputs to 20, 40, 60, 80 and 100, the same steps as pwmTitle. For
     * example, 25 gives 40, while any other input such as 30 gives 0.
     */
    public int adjustPwm(int pwmIn) {

        int pwm=0;

        switch (pwmIn) {
             case 10:
                 {
                      pwm = 20;
                      break;
                 }

             case 25:
                 {
                      pwm = 40;
                      break;
                 }

             case 50:
                 {
                      pwm = 60;
                      break;
                 }

             case 75:
                 {
                      pwm = 80;
                      break;
                 }

             case 100:
                 {
                      pwm = 100;
                      break;
                 }

             default:{break;}
        }

        return pwm;
    }

}
