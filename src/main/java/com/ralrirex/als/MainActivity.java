/*
 * Main screen of a Bluetooth LED light controller: it binds and starts the BLEDeviceManager
 * service, then builds the views and pager only once the service connects, and receives device
 * events through the BLECallback methods. Touch drags, the on/off buttons and a resend timer all
 * funnel into sendLedCtlPkt, which fills two packet layouts and hands both to the manager.
 * Connection changes and incoming state packets update the battery panel. On create and on every
 * resume it signs in to Firebase. Once signed in, it compares the stored metadata of three web
 * pages against the remote copies and downloads the ones that differ. Download status, page
 * metadata, agreement and notification flags all live in one static SharedPreferences file, so the
 * static getters and setters only work after onCreate has opened it.
 */
package com.ralrirex.als;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.gyf.immersionbar.ImmersionBar;
import com.ralrirex.als.utils.OnButtonClick;
import com.ralrirex.als.utils.SoftKeyBoardListener;
import com.ralrirex.als.utils.VersionChecker;
import com.ralrirex.als.widget.HintMessageDialog;
import com.ralrirex.normalLib.BLECallback;
import com.ralrirex.normalLib.BLECallbackItem;
import com.ralrirex.normalLib.BLEDeviceManager;
import com.ralrirex.normalLib.BLEDeviceManager.BLE_ENABLE_STATE;
import com.ralrirex.normalLib.BLEDeviceManager.BLE_OPT_TYPE;
import com.ralrirex.normalLib.BLEDeviceManager.BLE_STATE_TYPE;
import com.ralrirex.normalLib.BLEDeviceManager.BLE_TABLE_TYPE;
import com.ralrirex.normalLib.BLEDeviceManager.BLE_UPDATE_LIST_TYPE;
import com.ralrirex.normalLib.BLEUtil;
import com.ralrirex.normalLib.DeviceBean;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

/**
 * Acts as its own click, touch and BLE callback listener. Most fields are shared between the
 * touch, click and BLE callback paths: pwmIndex, pwmState and itemType decide what each path sends
 * or shows, so a change to one of them affects all three paths.
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener, BLECallback, View.OnTouchListener {
    private static final int REQUEST_LOCATION_STEP1 = 2;
    private static final int REQUEST_LOCATION_STEP2 = 3;
    private static final int REQUEST_SDCARD = 4;
    private static final int REQUEST_CODE_BLUETOOTH_ON = 100;

    private final static String TAG = MainActivity.class.getSimpleName();

    /**
     * One static handler is shared by the BLE callback item, the sign-in retry, the delayed
     * notification dialog and the resend timer. onPause cancels only the sign-in retry; the other
     * posts stay queued.
     */
    private static Handler mHandler = new Handler();

    private BLEDeviceManager mBleManager;
    private BLECallbackItem mBleCallback;

    private LinearLayout ll_battery, ll_led;
    private TextView tv_pwm_value, tv_battery_value;
    private ImageView img_ledPg, img_batteryPg, img_batteryTop, img_batteryBottom;
    private TextView tv_lamps, tv_control, tv_more, tv_off;
    private Button onBtn, offBtn;
    private LinearLayout ll_bottom;
    private LinearLayout ll_top;
    private CustomViewPager vp;
    private ArrayList<Fragment> list;
    private DetialFragment detailFrag;
    private AskIsAgreeFragment askIsAgreeFragment;
    private MoreFragment moreFragment;
    private HelpFeedBackFragment helpFeedBackFragment;
    private WebActivity webActivity;
    private File localFile;
    private static final String ISFIRST = "isFirst";
    private static final String ISAGREE = "isAgree";
    private static final String ISNOTIFY = "isNotify";
    private static final String ISPOLICY = "isPolicy";
    private static SharedPreferences mPrefer;
    private static SharedPreferences.Editor mEditor;

    private boolean isAgree = false;


    private FirebaseAnalytics mFirebaseAnalytics;
    private FirebaseAuth mAuth;               // 登入
    private static final long SIGN_IN_RETRY_MS = 10000;


    /**
     * Root bucket for check(); the three page paths taken from WebActivity are resolved under it.
     */
    public static String FIREBASE_STORAGE_URL = "gs://your-project-id.appspot.com";    // storage root dir
    private String email = "reader@storage-account.example";
    private String password = "YOUR_PASSWORD";
    String name = null;
    private String category = "my_message";
    private Fragment fragment;


    private Drawable top;
    private boolean lampFlag = true;
    private boolean controlFlag = false;
    private boolean moreFlag = false;
    private int bottomHeight = 0,bottomWidth = 0;

    /**
     * Compared as text against the formatted current time in isAppExpire, so it must keep the same
     * "yyyy-MM-dd HH:mm:ss" layout.
     */
    public static final String appExpireDate = "2019-03-31 00:00:00";

    public static MainCallback mainCallback = null;

    // old led
    public enum LED_VER_TYPE { // control_led_ver
        LED_VER_OLD,       // old led controller version
        LED_VER_NEW,       // new led controller version
    };

    // old PKT
    public static int PKT_RESPONSE = 0x3F;

    public static int PKT_GET_LED_STATE = 0x30;
    public static int PKT_RES_LED_STATE = 0x31;
    public static int PKT_SET_PWM       = 0x32;
    public static int PKT_RES_PWM       = 0x33;
    public static int PKT_RES_ERROR     = 0x3F;

    // new PKT
    public static int PKT_OPT_LED_VER      = 0x30;
    public static int PKT_OPT_LED_CTL      = 0x31;
    public static int PKT_OPT_LED_STATE    = 0x32;
    public static int PKT_OPT_LED_RETRANS  = 0x3F;

    String pwmData = null;
    String remote_addr = "";

    protected ImmersionBar mImmersionBar;

    // for gesture control
    float moveX = 0, moveY = 0;
    /**
     * Pixel height of one brightness step, and the pixel width used for hiding; both are set in
     * initView from the display size.
     */
    float pwmUnit = 0;
    float hideUnit = 0;
    Boolean hideUI = false;
    /**
     * pwmIndex indexes pwmTitle, pwmValue and pwmPgIcon, and every writer clamps it to 0..4.
     * pwmIndexPre is the last index shown, so a drag refreshes the display and sends a packet only
     * when the step actually changes.
     */
    int pwmIndex = 0, pwmIndexPre = 0;
    int pwmIcon[] = new int[] {R.drawable.pwm1, R.drawable.pwm2, R.drawable.pwm3, R.drawable.pwm4,
            R.drawable.pwm5};
    int pwmPgIcon[] = new int[] {R.drawable.light20, R.drawable.light40, R.drawable.light60, R.drawable.light80,
            R.drawable.light100};
    /**
     * Ten drawables, the last one repeated; showBattery reads only indexes 0..8.
     */
    int batteryPgIcon[] = new int[] {R.drawable.battery_progress1, R.drawable.battery_progress2, R.drawable.battery_progress3,
            R.drawable.battery_progress4, R.drawable.battery_progress5, R.drawable.battery_progress6, R.drawable.battery_progress7,
            R.drawable.battery_progress8, R.drawable.battery_progress9, R.drawable.battery_progress9};
    /**
     * pwmTitle holds the percentage shown on screen, and pwmValue holds the byte sent to the light
     * at the same index. For example, index 0 shows "20%" but sends 10. adjustPwm maps pwmValue
     * back to an index.
     */
    byte[] pwmTitle = new byte[] {20, 40, 60, 80, 100};
    byte[] pwmValue = new byte[] {10, 25, 50, 75, 100};
    int beginIndex = 0;

    // pkt for old led
    byte control_led[] = new byte[] {
            0x00,        // a5
            0x09,        // length
            0x4b,        // sirius
            0x3E,        // cmd
            0x32,        // subcmd
            0x3b,        // dst address
            0x00,        // off
            0x00,        // pwm value
            0x00,        // checksum
    };

    // pkt for new led
    byte control_led_new[] = new byte[] {         // control led
            0x00,        // a5
            0x0A,        // length
            0x4b,        // sirius
            0x3E,        // cmd
            0x32,        // subcmd
            0x46,        // dst addr2
            0x31,        // dst addr1
            0x00,        // off
            0x00,        // pwm value
            0x00,        // checksum
    };


    /**
     * Device names handed to the manager as its support list. isAppExpire picks this shorter list
     * once the expiry time has passed, and the longer list below before it.
     */
    private String[] support = new String[] {
            "AL60RSW",
            "AL60CSW",
            "AL100CSW",
    };

    private String[] supportTest = new String[] {
            "AL60RSW",
            "AL60CSW",
            "AL100CSW",
            "SPX10K1C",
            "SPX601H",
            "SPX601C",
            "AUD501H",
            "AUD201H",
    };

    private String screenStr = "";

    public interface MainCallback {
        public void update_detail_list();
    }
    public enum ITEM_TYPE {
        ITEM_ADJUST,
        ITEM_LIGHT,
        ITEM_SELECTION,
    }
    /**
     * Decides what a vertical drag does: only ITEM_ADJUST turns drags into brightness changes.
     * showBattery and the connection callback also use it to decide whether the battery panel may
     * be shown.
     */
    private ITEM_TYPE itemType = ITEM_TYPE.ITEM_ADJUST;

    /**
     * Last on/off state sent: 1 for on, 0 for off. timeoutCheckRunnable resends it, and an
     * incoming "led on" report sets it back to 1.
     */
    private int pwmState = 0;
    private Boolean offSelect = false;

    /**
     * Last battery level reported by a single connected light. A disconnect of all lights resets
     * it to 0, and the control tab shows the battery panel only while it is above 0.
     */
    private int curBattery = 0;

    private Dialog tipDialog = null;
    private TextView testTv;
    private LinearLayout topLL;

    /**
     * Only swaps the top drawable between pressed and released images for the on and off buttons.
     * Returning false lets the same touch go on to onClick.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Drawable topDrawable;
        switch (v.getId()) {
            case R.id.btn_off:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    topDrawable = getResources().getDrawable(R.drawable.off_pre);
                    topDrawable.setBounds(0,0, topDrawable.getMinimumWidth(), topDrawable.getMinimumHeight());
                    offBtn.setCompoundDrawables(null, topDrawable, null, null);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    topDrawable = getResources().getDrawable(R.drawable.off);
                    topDrawable.setBounds(0,0, topDrawable.getMinimumWidth(), topDrawable.getMinimumHeight());
                    offBtn.setCompoundDrawables(null, topDrawable, null, null);
                }
                break;


            case R.id.btn_on:
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    topDrawable = getResources().getDrawable(R.drawable.on_normal);
                    topDrawable.setBounds(0,0, topDrawable.getMinimumWidth(), topDrawable.getMinimumHeight());
                    onBtn.setCompoundDrawables(null, topDrawable, null, null);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    topDrawable = getResources().getDrawable(R.drawable.on_check);
                    topDrawable.setBounds(0,0, topDrawable.getMinimumWidth(), topDrawable.getMinimumHeight());
                    onBtn.setCompoundDrawables(null, topDrawable, null, null);
                }
                break;
        }
        return false;
    }


    /**
     * The system dialog's answer arrives in onActivityResult under REQUEST_CODE_BLUETOOTH_ON,
     * where a cancel ends the flow and anything else continues with checkBle.
     */
    private void turnOnBluetooth() {
        final Intent intentBtEnabled = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        intentBtEnabled.setAction(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        //request enable bluetooth in sub activity
        startActivityForResult(intentBtEnabled, REQUEST_CODE_BLUETOOTH_ON);
    }


    /**
     * Most of the screen is set up in this callback, not in onCreate, because initView needs the
     * manager. The view fields, click listeners and pager stay null until the service connects.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBleManager = BLEDeviceManager.getInstance();

            // The argument false is passed through unchanged. A failed result finishes the
            // activity, but the steps below still run in this call.
            BLE_ENABLE_STATE status = mBleManager.initialize(false);
            if (BLE_ENABLE_STATE.BLE_ENABLE_FAILED == status) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                finish();
            }
            mBleManager = BLEDeviceManager.getInstance();
            mBleCallback = new BLECallbackItem(MainActivity.this, mHandler);
            mBleManager.API_register_BLE_callback(mBleCallback);
            // After the expiry time only the shorter support list is used; before it, the test
            // list with extra device names is used.
            if(isAppExpire()){
                mBleManager.API_set_support_name(support);
            }else {
                mBleManager.API_set_support_name(supportTest);
            }
            if (mBleManager != null) {
                mBleManager.API_start_scan();
                mBleManager.API_DB_table_show(BLE_TABLE_TYPE.BLE_TABLE_DBEAN);
                // initView runs only when the manager exists, so the UI and its listeners depend
                // on this branch.
                initView();
            }

            if(mainCallback != null){
                mainCallback.update_detail_list();

            }

            // step4: try to open Bluetooth
            if (BLE_ENABLE_STATE.BLE_ENABLE_MANUAL == status) {
                turnOnBluetooth();       // open bluetooth manually
            }

            // step5: check permission
            checkBle();
            // The location check runs after the Bluetooth request, and the storage permission
            // request runs last; each helper asks the user only when its permission or setting is
            // missing.
            isGrantExternalRW(MainActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBleManager = null;
        }
    };


    /**
     * The service is bound, so onServiceConnected can finish the setup, and also started, as a
     * foreground service from Android O on, so it keeps running on its own. The preferences are
     * opened before initFirebase because check() reads and writes them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        BLEDeviceManager.NOTIFY_NAME = getResources().getString(R.string.app_name);

        // step1: new activity, then start ble service, we can query bluetooth status
        // run ble service firstly
        Intent gattServiceIntent = new Intent(MainActivity.this, BLEDeviceManager.class);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(gattServiceIntent);
        } else {
            startService(gattServiceIntent);
        }
        setStatusBarColor();//設置顏色
        // The "light" preferences file is stored in static fields, so every static getter and
        // setter below depends on this line having run.
        mPrefer = getSharedPreferences("light", MODE_PRIVATE);
        mEditor =  mPrefer.edit();
        initFirebase();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    /**
     * Blocks the calling thread on get() until the version lookup returns. A null result from the
     * lookup also counts as different from the installed version.
     */
    private void initVersion() {

        VersionChecker versionChecker =  new VersionChecker();
        String latestVersion = null;
        try {
            latestVersion = versionChecker.execute().get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        if ( !getAppVersionName(getApplicationContext()).equals(latestVersion)) {
            new HintMessageDialog(this).setCancel(getResources().getString(R.string.cancel))
                    .setConfirm(getResources().getString(R.string.confirm))
                    .setTitle(getResources().getString(R.string.tips))
                    .setMessage(getResources().getString(R.string.is_update))
                    .setSureListener(v ->{
                        // The market URI is tried first; if no installed app can handle it, the
                        // same intent is pointed at the Play Store web page.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://details?id=" + getPackageName()));
                        if (intent.resolveActivity(getPackageManager()) != null) {
                                startActivity(intent);
                            } else {

                                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()));
                                startActivity(intent);
                            }
                    });

        }

    }

    /**
     * Called from onCreate and again from every onResume. With no current user it signs in first,
     * and check() runs from the sign-in success path. With a user it checks the pages at once.
     */
    private void initFirebase(){
        // Initialize Firebase Auth
        mAuth = FirebaseAuth.getInstance();
        if (mAuth.getCurrentUser() == null) {
            // Sign in
            Log.e(TAG,"sign...");
            signIn();
        } else {
            Log.e(TAG,"check...");
            check();
        }
    }

    // Firebase (Analytics)
    private void send(String message) {

        // report
        Bundle bundle = new Bundle();

        // The same message fills the item id, item name and content type; the event name is the
        // fixed category string.
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, message);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, message);
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, message);

        mFirebaseAnalytics.logEvent(category, bundle);
    }

    /**
     * A failure starts another sign-in attempt SIGN_IN_RETRY_MS later, while the activity stays
     * resumed (onPause cancels it, onResume signs in again). The complete listener fires for the
     * same failed task as well and only logs.
     */
    private void signIn() {
        mAuth.signInWithEmailAndPassword(email, password)
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        mHandler.postDelayed(signInRetry, SIGN_IN_RETRY_MS);
                        Log.e(TAG,"sign:"+e.getMessage());
                    }
                })
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Sign in success, check the stored documents
                            Log.d(TAG, "signInWithEmail:success");
                            check();
                        } else {
                            // If sign in fails, log it.
                            Log.w(TAG, "signInWithEmail:failure", task.getException());
                        }
                    }
                });
    }
    /**
     * Kept in a field so that onPause can remove exactly this runnable from the shared handler.
     */
    private final Runnable signInRetry = new Runnable() {
        @Override
        public void run() {
            signIn();
        }
    };
    /**
     * The three pages are tracked under the preference keys "0" (license), "1" (privacy policy)
     * and "2" (contact), each with a saved-flag and name/size/type metadata.
     */
    private void check(){
        // A one-element array is used so the anonymous listener can set the flag. It marks a
        // policy change, as opposed to a first download, and update1 then clears the user's
        // agreement.
        boolean[] imgView ={false};
        FirebaseStorage instance = FirebaseStorage.getInstance(FIREBASE_STORAGE_URL);
        StorageReference storageRefLic = instance.getReference().child(WebActivity.LT_LICENSE);
        StorageReference storageRefPolicy = instance.getReference().child(WebActivity.PRIVACY_POLICY);
        StorageReference storageRefCon = instance.getReference().child(WebActivity.CONTACT_US);
        // A page whose flag says it was saved but whose file is gone has its flag cleared and its
        // metadata blanked. The metadata comparison below then sees a difference and downloads the
        // page again.
        if(!fileIsExists(WebActivity.BASE+WebActivity.LT_LICENSE)){
            if (getLic()){
                saveMetaData("0","","","");
                saveLic(false);
            }
        }
        if(!fileIsExists(WebActivity.BASE+WebActivity.PRIVACY_POLICY)){
            if (getPolicy()){
                saveMetaData("1","","","");
                savePolicy(false);
            }
        }
        if(!fileIsExists(WebActivity.BASE+WebActivity.CONTACT_US)){
            if (getCon()){
                saveMetaData("2","","","");
                saveCon(false);
            }
        }

        // Name, byte size (compared as a string) and content type are all checked. A difference in
        // any one starts a new download on a worker thread. The new metadata is saved as soon as
        // the download starts, not when it completes; a failed download blanks it again (see
        // update0), so the next check downloads the page once more.
        storageRefLic.getMetadata().addOnSuccessListener(new OnSuccessListener<StorageMetadata>() {
            @Override
            public void onSuccess(StorageMetadata storageMetadata) {
                if (!storageMetadata.getName().equals(getMetaName("0")) ||
                        !(String.valueOf(storageMetadata.getSizeBytes())).equals(getMetaSize("0"))||
                        !storageMetadata.getContentType().equals(getMetaType("0"))){
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            update0(storageRefLic);
                        }
                    }).start();
                    saveMetaData("0",storageMetadata.getName(),String.valueOf(storageMetadata.getSizeBytes()),storageMetadata.getContentType());
                }
            }
        });
        storageRefPolicy.getMetadata().addOnSuccessListener(new OnSuccessListener<StorageMetadata>() {
            @Override
            public void onSuccess(StorageMetadata storageMetadata) {
                // No stored name means the policy was never downloaded, so it is fetched without
                // marking a change. In that case the user's agreement is left as it is.
                if (getMetaName("1").equals("")){
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                                update1(storageRefPolicy,imgView[0]);
                        }
                    }).start();
                    update1(storageRefPolicy,imgView[0]);
                    Log.e(TAG,storageMetadata.getPath());
                }else if (!storageMetadata.getName().equals(getMetaName("1")) ||
                        !(String.valueOf(storageMetadata.getSizeBytes())).equals(getMetaSize("1"))||
                        !storageMetadata.getContentType().equals(getMetaType("1"))){
                    // A policy that differs from the stored one is marked as changed. After the
                    // new copy is written, update1 records the policy marker and resets the
                    // agreement, so the agreement page appears again on the next start.
                    imgView[0] = true;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            update1(storageRefPolicy,imgView[0]);
                            Log.e(TAG,storageMetadata.getPath());
                        }
                    }).start();
                }
                // Unlike the other two pages, the policy metadata is saved on every successful
                // lookup, even when nothing differs.
                saveMetaData("1",storageMetadata.getName(),String.valueOf(storageMetadata.getSizeBytes()),
                        storageMetadata.getContentType());
            }
        });
        storageRefCon.getMetadata().addOnSuccessListener(new OnSuccessListener<StorageMetadata>() {
            @Override
            public void onSuccess(StorageMetadata storageMetadata) {
                if (!storageMetadata.getName().equals(getMetaName("2")) ||
                        !(String.valueOf(storageMetadata.getSizeBytes())).equals(getMetaSize("2"))||
                        !storageMetadata.getContentType().equals(getMetaType("2"))){
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            update2(storageRefCon);
                        }
                    }).start();
                    saveMetaData("2",storageMetadata.getName(),String.valueOf(storageMetadata.getSizeBytes()),storageMetadata.getContentType());
                }
            }
        });
    }
    /***************************************************
     * update0
     **************************************************/
    private void update0(StorageReference ref){
        String name  = WebActivity.LT_LICENSE;
        File localFile = null;
        try {
            // The download goes to a temporary file first and is then copied into
            // WebActivity.BASE. If the temp file cannot be created, the local file stays null and
            // is passed to getFile as is.
            localFile = File.createTempFile("lic","html");
        } catch (IOException e) {
            e.printStackTrace();
        }
        final File finalLocalFile = localFile;
        ref.getFile(localFile).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                try {

                    // Copying stops here if the downloaded temp file is missing.
                    if (finalLocalFile.exists()){
                        // 下載完畢 且檔案存在
                    }else return;
                    // makeFilePath creates the folder and an empty target file if needed. Opening
                    // the output stream then truncates the file, and the loop copies it 4096 bytes
                    // at a time until read returns -1.
                    File file = makeFilePath(WebActivity.BASE,name);
                    InputStream istr=new FileInputStream(finalLocalFile);
                    OutputStream ostr=new FileOutputStream(file);
                    byte b[] = new byte[4096];

                    for (int len = istr.read(b); len != -1; len = istr.read(b))
                        ostr.write(b, 0, len);
                    ostr.flush();
                    istr.close();
                    ostr.close();

                    // The saved-flag is set only for a non-empty copy, so an empty download is
                    // retried by the missing-file rule in check() only if the file itself is
                    // absent.
                    if (file.length()>0){
                        saveLic(true);
                    }
                    Log.e(TAG,"localFile"+finalLocalFile.length());
                    Log.e(TAG,"newFile"+file.length());
                    Log.e(TAG,"down su");
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // check() saved the new metadata when the download started; blanking it makes the
                // next check download the page again.
                saveMetaData("0","","","");
                Log.e(TAG,e.getMessage());
            }
        });
    }
    /***************************************************
     * update1
     **************************************************/
        private void update1(StorageReference ref, boolean imgView){

            // Same download-and-copy steps as update0, with one addition: imgView tells it whether
            // the policy changed, and then the stored agreement is cleared.
            String name  = WebActivity.PRIVACY_POLICY;
            File localFile = null;
            try {
                localFile = File.createTempFile("privacy","html");
            } catch (IOException e) {
                e.printStackTrace();
            }
            final File finalLocalFile = localFile;
            ref.getFile(localFile).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                    try {

                        if (finalLocalFile.exists()){
                            // 下載完畢 且檔案存在
                        }else return;
                        File file = makeFilePath(WebActivity.BASE,name);
                        InputStream istr=new FileInputStream(finalLocalFile);
                        OutputStream ostr=new FileOutputStream(file);
                        byte b[] = new byte[4096];

                        for (int len = istr.read(b); len != -1; len = istr.read(b))
                            ostr.write(b, 0, len);
                        ostr.flush();
                        istr.close();
                        ostr.close();

                        // On a changed policy, the policy marker is stored and the agreement is
                        // reset to false before the saved-flag is set. initView reads both on the
                        // next start.
                        if (file.length()>0) {if(imgView) {
                            saveIsPolicy(WebActivity.BASE+WebActivity.PRIVACY_POLICY);
                            saveIsAgree(false);
                        }
                            savePolicy(true);
                        }
                        Log.e(TAG,"localFile"+finalLocalFile.length());
                        Log.e(TAG,"newFile"+file.length());
                        Log.e(TAG,"down su");
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    // As in update0. A changed policy keeps its stored name, so the next check
                    // still clears the agreement once the page arrives.
                    saveMetaData("1",imgView ? getMetaName("1") : "","","");
                    Log.e(TAG,e.getMessage());
                }
            });
        }
        /**
         * Same download-and-copy steps as update0, for the contact page, with its saved-flag under
         * "con" and its metadata under key "2".
         */
        private void update2(StorageReference ref){
            String name  = WebActivity.CONTACT_US;
            File localFile = null;
            try {
                localFile = File.createTempFile("con","html");
            } catch (IOException e) {
                e.printStackTrace();
            }
            final File finalLocalFile = localFile;
            ref.getFile(localFile).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                    try {

                        if (finalLocalFile.exists()){
                            // 下載完畢 且檔案存在
                        }else return;
                        File file = makeFilePath(WebActivity.BASE,name);
                        InputStream istr=new FileInputStream(finalLocalFile);
                        OutputStream ostr=new FileOutputStream(file);
                        byte b[] = new byte[4096];

                        for (int len = istr.read(b); len != -1; len = istr.read(b))
                            ostr.write(b, 0, len);
                        ostr.flush();
                        istr.close();
                        ostr.close();

                        if (file.length()>0) {
                                    saveCon(true);
                        }
                        Log.e(TAG,"localFile"+finalLocalFile.length());
                        Log.e(TAG,"newFile"+file.length());
                        Log.e(TAG,"down su");
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    saveMetaData("2","","","");
                    Log.e(TAG,e.getMessage());
                }
            });
        }
    /***************************************************
     * metodo true existe o false no existe
     **************************************************/
    public  boolean fileIsExists(String strFile)
    {
        // Any exception while checking, as well as a missing file, counts as "does not exist".
        try
        {
            File f=new File(strFile);
            if(!f.exists())
            {
                return false;
            }

        }
        catch (Exception e)
        {
            return false;
        }

        return true;
    }
    /***************************************************
     * crear las carpetas necesarias y el archivo  para almacenar
     **************************************************/
    public static File makeFilePath(String filePath, String fileName) {
        // Only the last folder level is created, and the file path is built by plain
        // concatenation, so filePath must end with a separator. The returned File is handed back
        // even when creating it threw, and the exception is only printed.
        File file = new File(filePath);
        if (!file.exists()) {
            file.mkdir();
        }
        try {
            file = new File(filePath + fileName);
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return file;
    }
    //獲取版本號
    public static String getAppVersionName(Context context){
        // Returns null if the package is not found.
        PackageManager manager = context.getPackageManager();
        // The name starts as null and stays null if the lookup fails.
        String name = null;
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            name = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return name;
    }
    /**
     * Both sides have fixed-width, zero-padded fields ordered from year to second, so comparing
     * them as strings orders them like times. Equal to the expiry time counts as expired.
     */
    public static boolean isAppExpire(){
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                Locale.getDefault());
        Date curDate = new Date(System.currentTimeMillis()); // get date of current time
        String str = formatter.format(curDate);
        return  str.compareTo(appExpireDate) >= 0;
    }
    /**
     * These helpers write through the shared static editor with commit(), which writes the change
     * synchronously before returning.
     */
    public static void saveIsAgree(boolean isAgree){
        mEditor.putBoolean(ISAGREE,isAgree);
        mEditor.commit();
    }
    public static boolean getIsAgree(){
        return mPrefer.getBoolean(ISAGREE,false);
    }
    public static void saveIsPolicy(String str){
        mEditor.putString(ISPOLICY,"url");
        mEditor.commit();
    }
    /**
     * Returns "" when no policy marker has been stored. initView uses that to decide whether the
     * notification dialog is offered.
     */
    public static String getIsPolicy(){
        return mPrefer.getString(ISPOLICY,"");
    }
    /**
     * The flags "policy", "lic" and "con" mean that a non-empty copy of that page was written.
     * check() clears a flag when its file has disappeared.
     */
    public static void savePolicy(boolean is){
        mEditor.putBoolean("policy",is);
        mEditor.commit();
    }
    public static boolean getPolicy(){
        return mPrefer.getBoolean("policy",false);
    }
    public static void saveLic(boolean is){
        mEditor.putBoolean("lic",is);
        mEditor.commit();
    }
    public static boolean getLic(){
        return mPrefer.getBoolean("lic",false);
    }
    public static void saveCon(boolean is){
        mEditor.putBoolean("con",is);
        mEditor.commit();
    }
    public static boolean getCon(){
        return mPrefer.getBoolean("con",false);
    }

    /****
     * Storage
     */
    public static void saveMetaData(String type,String name,String size,String contentType){
        // Keys are the page type followed by a field name; "0" gives "0name", "0size" and
        // "0contentType". check() saves all three blank to force a new download.
        mEditor.putString(type+"name",name)
                .putString(type+"size",size)
                .putString(type+"contentType",contentType)
                .commit();
    }
    /**
     * All three metadata getters return "" for a key never stored, which never equals a real
     * remote value, so a never-downloaded page always compares as changed.
     */
    public static String getMetaName(String type){
        return mPrefer.getString(type+"name","");
    }
    public static String getMetaSize(String type){
        return mPrefer.getString(type+"size","");
    }
    public static String getMetaType(String type){
        return mPrefer.getString(type+"contentType","");
    }
    public static void saveIsNotify(boolean isNotify){
        mEditor.putBoolean(ISNOTIFY,isNotify).commit();
    }
    public static boolean getIsNotify(){
        return mPrefer.getBoolean(ISNOTIFY,false);
    }
    /**
     * The immersion bar sets the status bar colour, a light status-bar font and fitsSystemWindows,
     * and turns on keyboard handling for the window.
     */
    protected void setStatusBarColor() {
        mImmersionBar = ImmersionBar.with(this);
        mImmersionBar.statusBarDarkFont(false, 0.3f)
                .statusBarColor(R.color.color_0D131A)
                .fitsSystemWindows(true)
                .keyboardEnable(true)
                .init();
    }
    // ------------------------------ for BLE ------------------------------
    private boolean checkLocationStep1(){
        // Requests both coarse and fine location whenever coarse is missing. It returns false at
        // once; the user's answer comes back asynchronously.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[] {
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION },
                    REQUEST_LOCATION_STEP1);
            return false;
        }else{
            return true;
        }
    }


    /**
     * Location services count as on when either the GPS provider or the network provider is
     * enabled.
     */
    public boolean checkLocationStep2(final Context context){
        LocationManager locationManager = (LocationManager) context.getSystemService(LOCATION_SERVICE);
        boolean gps_enable = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network_enable = locationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (gps_enable || network_enable) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Before Android 6.0 this always passes. From 6.0 on it needs the location permission first
     * and then location services. When services are off, it opens the dialog that leads to the
     * system settings.
     */
    private Boolean checkBle() {
        // android 6.0 below don't need request location
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!checkLocationStep1()) {
                Log.d(TAG, "!!!attention!!! checkLocationStep1 is failed.");
                return false;
            } else {
                if (!checkLocationStep2(getApplicationContext())) {
                    Log.d(TAG, "!!!attention!!! checkLocationStep2 is failed.");
                    askForPermission();
                    return false;
                } else {
                    return true;
                }
            }
        } else {
            return true;
        }
    }

    /**
     * Below Android 6.0, or with write access already granted, this returns true. Otherwise it
     * requests read and write access and returns false without waiting for the answer.
     */
    public boolean isGrantExternalRW(Activity activity) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.checkSelfPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, REQUEST_SDCARD);
            return false;
        }
        return true;
    }

    /**
     * Ask the user to turn on the permission manually
     */
    private void askForPermission() {
        // The dialog opens the location source settings with REQUEST_LOCATION_STEP2, and
        // onActivityResult checks the providers again when the user returns. Cancel just closes
        // the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Note");
        builder.setMessage("App need location permission in android 6.0+, please open it.");
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = null;
                /**
                 * request location service
                 */
                intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, REQUEST_LOCATION_STEP2);
            }
        });
        builder.create().show();
    }

    // handle the results for  sub activity
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent content) {
        // The Bluetooth request continues with checkBle unless the user cancelled. The settings
        // request shows the dialog again for as long as location services stay off.
        Log.d(TAG, "requestCode: " + requestCode + " resultCode: " + resultCode);

        // click back button
        if(requestCode == REQUEST_CODE_BLUETOOTH_ON ) {
            if (resultCode == RESULT_CANCELED) { // if user denied to open Bluetooth manually, return at once
                return ;
            }
            checkBle();                     // or else, continue to check ble
        } else if (requestCode == REQUEST_LOCATION_STEP2){
            if (!checkLocationStep2(getApplicationContext())) {
                askForPermission(); // if the permission is denied, we tell the user to open it manually
            }
        }

        super.onActivityResult(requestCode, resultCode, content);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, ">>>>!!!!  MainActivity onDestroy");

        // After unbinding, the whole process is killed, so the service and every static field are
        // gone on the next start.
        unbindService(mServiceConnection);
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
        finish();
    }

    /**
     * Only the sign-in retry is cancelled. onResume calls initFirebase again, which restarts
     * sign-in if it still has no user.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, " MainActivity onPause");
        mHandler.removeCallbacks(signInRetry);

    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, " MainActivity onResume");

       // Runs sign-in or the page check on every resume. The scan restarts only when the service
       // has already connected; on the first launch, onServiceConnected starts it instead.
       initFirebase();
        if (mBleManager != null) {
            mBleManager.API_start_scan();
        }



    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, " MainActivity onStart");
    }

    @Override
    protected void onStop() {
        Log.d(TAG, ">>>>!!!! MainActivity onStop");
        super.onStop();
        if (mBleManager != null) {
            // Leaving the screen asks the manager to disconnect the chosen devices and then logs
            // its device table.
            mBleManager.API_operate_device(BLE_OPT_TYPE.BLE_OPT_DISCONNECT_CHOOSE_R, "");
            mBleManager.API_DB_table_show(BLE_TABLE_TYPE.BLE_TABLE_DBEAN);
        }
    }


/**
 * Called once from onServiceConnected. The fragment order fixes the pager positions: 0 agreement,
 * 1 device list, 2 more, 3 help. Those numbers are used by setCurrentItem throughout the class.
 */
private void initView(){
    isAgree = getIsAgree();
    tv_pwm_value = findViewById(R.id.pwm_value);
    tv_battery_value = findViewById(R.id.battery_value);
    ll_led = findViewById(R.id.ll_led);
    ll_battery = findViewById(R.id.ll_battery);
    ll_bottom = findViewById(R.id.ll_bottom);
    tv_control = findViewById(R.id.tv_control);
    tv_lamps = findViewById(R.id.tv_lamps);
    offBtn = findViewById(R.id.btn_off);
    onBtn = findViewById(R.id.btn_on);
    tv_more = findViewById(R.id.tv_more);
    tv_lamps.setOnClickListener(this);
    tv_control.setOnClickListener(this);
    offBtn.setOnClickListener(this);
    offBtn.setOnTouchListener(this);
    onBtn.setOnClickListener(this);
    onBtn.setOnTouchListener(this);
    tv_more.setOnClickListener(this);
    img_ledPg = findViewById(R.id.led_progress);
    img_batteryPg = findViewById(R.id.battery_progress);
    img_batteryTop = findViewById(R.id.battery_top);
    img_batteryBottom = findViewById(R.id.battery_bottom);
    askIsAgreeFragment = new AskIsAgreeFragment();
    moreFragment = new MoreFragment();
    helpFeedBackFragment = new HelpFeedBackFragment();
    detailFrag = new DetialFragment();
    detailFrag.setContext(this);
    webActivity = new WebActivity();
    list = new ArrayList<>();
    list.add(askIsAgreeFragment); //0
    list.add(detailFrag);  //1
    list.add(moreFragment); // 2
    list.add(helpFeedBackFragment); // 3
    ll_top = findViewById(R.id.ll_top);
    vp = findViewById(R.id.viewpager);
    MyViewPagerAdapter myPageAdapter = new MyViewPagerAdapter(getSupportFragmentManager());
    vp.setAdapter(myPageAdapter);
    vp.setOnPageChangeListener(new PageChange());
    vp.setVisibility(View.VISIBLE);
    // Without a stored agreement, only the agreement page is shown and the top bar is hidden.
    // Otherwise the device list opens in selection mode, with the LED and battery panels
    // invisible.
    if (!isAgree){
        vp.setCurrentItem(0);
        ll_top.setVisibility(View.GONE);
        fragment = askIsAgreeFragment;
    }else{
        ll_led.setVisibility(View.INVISIBLE);
        ll_battery.setVisibility(View.INVISIBLE);
        hideUI = false;
        vp.setCurrentItem(1);
        ll_top.setVisibility(View.VISIBLE);
        itemType = ITEM_TYPE.ITEM_SELECTION;
        fragment = detailFrag;
    }

    // gesture pwmUint
    DisplayMetrics dm = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(dm);
    // With integer division of the display size, a 1080x2000 screen gives pwmUnit 200 and hideUnit
    // 108. A drag of 200 px therefore moves one brightness step.
    int width = dm.widthPixels;
    int height = dm.heightPixels;
    int dens = dm.densityDpi;
    float density = dm.density;
    // 1r of pixels unit
    pwmUnit = height / 10; // 10 segments
    hideUnit = width / 10;

    String szMessage = "";
    szMessage = szMessage + "width:" + width ;
    szMessage = szMessage + " height:" + height ;
    szMessage = szMessage + " densityDip:" + dens ;
    szMessage = szMessage + " density:" + density;
    szMessage = szMessage + " pwmUnit:" + pwmUnit ;
    szMessage = szMessage + " hideUnit:" + hideUnit ;
    Log.e(TAG, szMessage);

    // animation
    animShow = AnimationUtils.loadAnimation(this, R.anim.alpha_show);
    animHide = AnimationUtils.loadAnimation(this, R.anim.alpha_hide);

    // The pager is hidden at the end of the fade-out and shown at the end of the fade-in, so it
    // stays visible while either animation runs.
    animHide.setAnimationListener(new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            Log.e(TAG, "animHide  end --");
            vp.setVisibility(View.GONE);

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    });

    animShow.setAnimationListener(new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            Log.e(TAG, "animShow  end --");
            vp.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    });

    // Agreeing stores the flag and switches to the device list in selection mode. The notification
    // dialog is posted 500 ms later only when this instance started without agreement and no
    // policy marker is stored.
    askIsAgreeFragment.setOnButtonClick(new OnButtonClick() {
        @Override
        public void onClick(View v) {
            saveIsAgree(true);
            if (!getIsPolicy().equals("")){
                saveIsPolicy("");
            }
            ll_led.setVisibility(View.INVISIBLE);
            ll_battery.setVisibility(View.INVISIBLE);
            hideUI = false;
            vp.setVisibility(View.VISIBLE);
            vp.setCurrentItem(1);
            ll_top.setVisibility(View.VISIBLE);

            itemType = ITEM_TYPE.ITEM_SELECTION;
            // isAgree still holds its value from before this click; it is refreshed from
            // preferences only at the end of the handler.
            if (!isAgree){
                if(getIsPolicy().equals(""))

                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            new HintMessageDialog(MainActivity.this)
                            .setTitle(getResources().getString(R.string.notify_title))
                            .setMessage(getResources().getString(R.string.notify_msg))
                            .setSureListener(v9 ->{
                                saveIsNotify(true);
                            }).show();
                        }
                    },500);
            }



            isAgree = getIsAgree();
        }
    });
    // The more page and the help page switch to each other. fragment tracks the one shown so that
    // onKeyDown can forward keys to the help page.
    moreFragment.setOnButtonClick(new OnButtonClick() {
        @Override
        public void onClick(View v) {
            ll_top.setVisibility(View.GONE);
            vp.setVisibility(View.VISIBLE);
            vp.setCurrentItem(3);
            fragment = helpFeedBackFragment;
        }
    });

    helpFeedBackFragment.setOnButtonClick(new OnButtonClick() {
        @Override
        public void onClick(View v) {
            ll_top.setVisibility(View.VISIBLE);
            vp.setVisibility(View.VISIBLE);
            vp.setCurrentItem(2);
            fragment = moreFragment;
        }
    });

    // Measures the bottom bar once, on the first layout, and removes itself. The keyboard listener
    // below restores the bar to that height.
    ll_bottom.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            //获取到底部的View之后，再移除该监听，因为我们不需要一直监听键盘的变化
            ll_bottom.getViewTreeObserver().removeGlobalOnLayoutListener(this);

            //获取底部的高度
            bottomHeight = ll_bottom.getHeight();
        }
    });
    // The bottom navigation collapses to height 0 while the soft keyboard is up and goes back to
    // its measured height when it hides. This depends on bottomHeight having been measured first.
    SoftKeyBoardListener.setListener(MainActivity.this, new SoftKeyBoardListener.OnSoftKeyBoardChangeListener() {

        @Override
        public void keyBoardShow(int height) {
            //键盘显示的时候，重新设置底部导航的位置
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ll_bottom.getLayoutParams();
            params.height = 0;
            ll_bottom.setLayoutParams(params);
        }
        @Override
        public void keyBoardHide(int height) {
            //键盘隐藏的时候，重新设置底部导航的位置
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ll_bottom.getLayoutParams();
            params.height = bottomHeight;
            ll_bottom.setLayoutParams(params);
        }
    });

}
    /**
     * Back pressed outside the help page finishes the activity; other keys, such as volume, keep
     * their usual handling. false is always returned.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (fragment instanceof HelpFeedBackFragment){
            ((HelpFeedBackFragment) fragment).onKeyDown(keyCode,event);
        }else if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return false;
    }

    /**
     * A touch down records the starting point and index. A drag in adjust mode changes brightness
     * in steps and sends each new step at once. Lifting the finger resets the manager's queue and
     * sends the final value again, then schedules a resend check.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                beginX = event.getX();
                beginY = event.getY();
                beginIndex = pwmIndex;
                Log.d(TAG, "action down: startX:" + beginX + " startY:" + beginY +
                        " beginIndex:" + beginIndex);

                break;
            case MotionEvent.ACTION_MOVE:
                moveX = event.getX();
                moveY = event.getY();

                // Dragging upward lowers the y coordinate, so beginY - moveY is positive and
                // raises the index. For example, with pwmUnit 200, beginIndex 1 and a 450 px
                // upward drag, (int) 2.25 = 2 gives index 3, which shows 80% and sends 75.
                if (ITEM_TYPE.ITEM_ADJUST == itemType) {

                    // pwm
                    pwmIndex = beginIndex + (int)((beginY - moveY) / pwmUnit);

                    if (pwmIndex < 0) {
                        pwmIndex = 0;
                    } else if (pwmIndex > 4) {
                        pwmIndex = 4;
                    }

                    // Nothing is shown or sent while the finger stays within the same step, which
                    // limits the packets sent to one per step change.
                    if (pwmIndexPre != pwmIndex) {

                        pwmIndexPre = pwmIndex;
                        tv_pwm_value.setText(String.format("%d" + "%%", pwmTitle[pwmIndex]));
                        img_ledPg.setImageResource(pwmPgIcon[pwmIndex]);
                        Log.d(TAG, "action move: moveX:" + moveX + " moveY:" + moveY + " pwmUnit:" + pwmUnit + " pwmIndexPre:" + pwmIndexPre + " pwmIndex:" + pwmIndex + " PwmIndex changed, refresh UI and send pwm data.");

                    if (mBleManager != null) {
                        boolean state = mBleManager.API_get_connect_state();
                        if (state) {
                            // send pwm data
                            pwmState = 1;
                            sendLedCtlPkt((byte) 1, pwmValue[pwmIndex]);
                            send("device is power on:" + pwmValue[pwmIndex]);
                            mBleManager.API_DB_table_show(BLE_TABLE_TYPE.BLE_TABLE_DBEAN);
                        }
                    }

                }

            }

                break;
            case MotionEvent.ACTION_UP:
                if (mBleManager != null) {
                    // send pwm data

                    int num = mBleManager.API_DB_device_connected_num();   // in connect state
                    // The reset clears whatever the drag left queued in the manager, so the value
                    // sent just below is the latest one.
                    mBleManager.API_reset_queue(); // reset action queue, clear all data

                    stopX = event.getX();
                    stopY = event.getY();
                    Log.d(TAG, "action up: stopX:" + stopX + " stopY:" + stopY + " pwmIndexPre:" + pwmIndexPre + " pwmIndex:" + pwmIndex + " num:" + num);

                    boolean state = mBleManager.API_get_connect_state();
                    if (state) {
                        pwmState = 1;
                        sendLedCtlPkt((byte) 1, pwmValue[pwmIndex]);
                        send("device is power on:" + pwmValue[pwmIndex]);
                        // The wait grows with the number of connected lights: three lights give 3
                        // * 200 + 1000 = 1600 ms. Any earlier pending check is removed, so only
                        // one check is ever pending.
                        int delayMs = BLEDeviceManager.getInstance().API_DB_device_connected_num() * 200 + 1000;
                        mHandler.removeCallbacks(timeoutCheckRunnable);
                        mHandler.postDelayed(timeoutCheckRunnable, delayMs);
                        mBleManager.API_DB_table_show(BLE_TABLE_TYPE.BLE_TABLE_DBEAN);
                    }
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }
    /**
     * Every tab and button needs the location and storage checks to pass and the agreement to be
     * stored; otherwise the click does nothing beyond asking for the missing permission.
     */
    @Override
    public void onClick(View v) {
        boolean flag = checkBle() && isGrantExternalRW(this);

        if (!flag) {
            return;
        }
        if(!isAgree){
            return;
        }

        switch (v.getId()) {
            // The control tab switches to adjust mode and hides the pager, so drags on the screen
            // control brightness. A second tap does nothing while the tab is already selected.
            case R.id.tv_control:
                if(controlFlag) return;
                top = getResources().getDrawable(R.drawable.lightcontrol_pre);
                tv_control.setCompoundDrawablesWithIntrinsicBounds(null, top, null, null);
                tv_control.setTextColor(getResources().getColor(R.color.white));
                controlFlag = true;
                top = getResources().getDrawable(R.drawable.lightselection);
                tv_lamps.setCompoundDrawablesWithIntrinsicBounds(null, top, null, null);
                tv_lamps.setTextColor(getResources().getColor(R.color.color_8A8D8F));
                lampFlag = false;
                top = getResources().getDrawable(R.drawable.more);
                tv_more.setCompoundDrawablesWithIntrinsicBounds(null, top, null, null);
                tv_more.setTextColor(getResources().getColor(R.color.color_8A8D8F));
                moreFlag = false;

                Log.d(TAG, "adjustment item is pressed.");
                ll_led.setVisibility(View.VISIBLE);
                ll_top.setVisibility(View.VISIBLE);
                if(mBleManager != null)
                    mBleManager.API_DB_table_show(BLE_TABLE_TYPE.BLE_TABLE_DBEAN);
                itemType = ITEM_TYPE.ITEM_ADJUST;
                vp.setVisibility(View.GONE);
                // The battery panel is hidden when no light is connected. It is shown only for
                // exactly one connected light with a known level above 0; with more lights, the
                // visibility is left as it was.
                int num = mBleManager.API_DB_device_connected_num();
                if (0 == num) {
                    ll_battery.setVisibility(View.GONE);
                } else if (1 == num) {
                    if (curBattery > 0){
                        ll_battery.setVisibility(View.VISIBLE);
                    }
                }
                break;
            // Tapping the lamps tab while it is already selected restarts the scan and refreshes
            // the device list. Either way, it then selects the tab and shows the list in selection
            // mode.
            case R.id.tv_lamps:
                if (lampFlag) {
                    mBleManager.API_stop_scan();
                    if (mBleManager != null) {
                        mBleManager.API_start_scan(); // start scan
                        mBleManager.API_DB_table_show(BLE_TABLE_TYPE.BLE_TABLE_DBEAN);
                    }

                    if(mainCallback != null){
                        mainCallback.update_detail_list();

                    }
                }

                top = getResources().getDrawable(R.drawable.lightselection_pre);
                tv_lamps.setCompoundDrawablesWithIntrinsicBounds(null, top, null, null);
                tv_lamps.setTextColor(getResources().getColor(R.color.white));
                lampFlag = true;
                top = getResources().getDrawable(R.drawable.lightcontrol);
                tv_control.setCompoundDrawablesWithIntrinsicBounds(null, top, null, null);
                tv_control.setTextColor(getResources().getColor(R.color.color_8A8D8F));
                controlFlag = false;
                top = getResources().getDrawable(R.drawable.more);
                tv_more.setCompoundDrawablesWithIntrinsicBounds(null, top, null, null);
                tv_more.setTextColor(getResources().getColor(R.color.color_8A8D8F));
                moreFlag = false;
                ll_led.setVisibility(View.INVISIBLE);
                ll_battery.setVisibility(View.INVISIBLE);
                ll_top.setVisibility(View.VISIBLE);
                vp.setVisibility(View.VISIBLE);
                vp.setCurrentItem(1);
                fragment = detailFrag;

                itemType = ITEM_TYPE.ITEM_SELECTION;
                break;
            case R.id.btn_off:
                mBleManager.API_DB_table_show(BLE_TABLE_TYPE.BLE_TABLE_DBEAN);
                // When this manager check is true and a light is connected, the user confirms
                // through showPop before the light turns off; otherwise it turns off at once.
                boolean hasTime = mBleManager.API_DB_is_no_charge_exist(0x289);
                if(hasTime && mBleManager.API_get_connect_state()){
                    showPop();
                }else {
                    offLight();
                }
                break;
            // Turning on resends the current brightness step with state 1. In selection mode the
            // device list is also refreshed so that it shows the new state.
            case R.id.btn_on:
                if(mBleManager != null) {
                    boolean state = mBleManager.API_get_connect_state();
                    if (state) {
                        pwmState = 1;
                        sendLedCtlPkt((byte) 1, pwmValue[pwmIndex]);
                        send("device is power on:" + pwmValue[pwmIndex]);
                        int delayMs = BLEDeviceManager.getInstance().API_DB_device_connected_num() * 200 + 1000;
                        mHandler.removeCallbacks(timeoutCheckRunnable);
                        mHandler.postDelayed(timeoutCheckRunnable, delayMs);
                        mBleManager.API_DB_table_show(BLE_TABLE_TYPE.BLE_TABLE_DBEAN);
                    }
                }

                if(ITEM_TYPE.ITEM_SELECTION == itemType) {
                    if(mainCallback != null)
                        mainCallback.update_detail_list();

                }
                break;
            // A second tap does nothing while the tab is already selected.
            case R.id.tv_more:
                if(moreFlag) return;
                top = getResources().getDrawable(R.drawable.more_pre);
                tv_more.setCompoundDrawablesWithIntrinsicBounds(null, top, null, null);
                tv_more.setTextColor(getResources().getColor(R.color.white));
                moreFlag = true;
                top = getResources().getDrawable(R.drawable.lightcontrol);
                tv_control.setCompoundDrawablesWithIntrinsicBounds(null, top, null, null);
                tv_control.setTextColor(getResources().getColor(R.color.color_8A8D8F));
                controlFlag = false;
                top = getResources().getDrawable(R.drawable.lightselection);
                tv_lamps.setCompoundDrawablesWithIntrinsicBounds(null, top, null, null);
                tv_lamps.setTextColor(getResources().getColor(R.color.color_8A8D8F));
                lampFlag = false;
                ll_led.setVisibility(View.INVISIBLE);
                ll_battery.setVisibility(View.INVISIBLE);
                ll_top.setVisibility(View.VISIBLE);
                vp.setVisibility(View.VISIBLE);
                vp.setCurrentItem(2);
                fragment = moreFragment;
                break;
        }
    }

    /**
     * offSelect only flips and is logged. Turning off sends state 0 together with the current
     * brightness value, so a later "on" can reuse the same step.
     */
    private void offLight(){
        offSelect = !offSelect;
        Log.d(TAG, "off item is pressed. offSelect:" + offSelect);

        if (mBleManager != null) {
            boolean state = mBleManager.API_get_connect_state();
            if (state) {
                pwmState = 0;
                sendLedCtlPkt((byte) 0, pwmValue[pwmIndex]);
                send("device is power off");
                int delayMs = BLEDeviceManager.getInstance().API_DB_device_connected_num() * 200 + 1000;
                mHandler.removeCallbacks(timeoutCheckRunnable);
                mHandler.postDelayed(timeoutCheckRunnable, delayMs);
                mBleManager.API_DB_table_show(BLE_TABLE_TYPE.BLE_TABLE_DBEAN);
            }
        }
        if(ITEM_TYPE.ITEM_SELECTION == itemType) {
            if(mainCallback != null)
                mainCallback.update_detail_list();

        }
    }


    private void showPop(){

        View dialogView = LayoutInflater.from(this).inflate(R.layout.pop_tip, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setView(dialogView);
        // The dialog cannot be cancelled by back or by tapping outside, so only its two buttons
        // close it. Only confirm turns the light off.
        dialogBuilder.setCancelable(false);

        Button cancelBtn = dialogView.findViewById(R.id.btn_cancel);
        Button confirmBtn = dialogView.findViewById(R.id.btn_confirm);

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tipDialog.dismiss();
            }
        });
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                offLight();
                tipDialog.dismiss();

            }
        });
        // The shown dialog is kept in tipDialog so the button listeners, created earlier, can
        // dismiss it.
        tipDialog = dialogBuilder.show();

        tipDialog.show();

    }


    // pwmIndex <--> pwmValue
    public void sendLedCtlPkt(byte state, byte pwm) {

        // old
        control_led[6] = state;
        control_led[7] = pwm;

        // caculate checksum
        // The checksum covers every byte before its own slot: the first 8 bytes of the old packet
        // and the first 9 of the new one.
        byte checksum = calc_checksum(control_led, 8);
        control_led[8] = checksum;

        // new
        control_led_new[7] = state;
        control_led_new[8] = pwm;
        checksum = calc_checksum(control_led_new, 9);
        control_led_new[9] = checksum;

        Log.d(TAG, "sendLedCtlPkt, old:" + BLEUtil.byte2HexStr(control_led) + " new:" + BLEUtil.byte2HexStr(control_led_new));
        // Both packet layouts are sent in one call with the same state and brightness.
        mBleManager.API_send_data_fix1(control_led, control_led_new);
    }

    // ------------------------------- UTILS -------------------------------

    // checksum: sum of the first bytes, xor 0xa5
    public byte calc_checksum(byte[] dat, int size) {
        // The sum is kept in a short and only its low byte is returned. For example, bytes summing
        // to 0x1F0 become 0x155 after xor 0xa5, and the returned byte is 0x55. Bytes are added as
        // signed values, and the low byte of the sum is the same either way.
        short checksum = 0;
        for(int i = 0; i < size; i++){
            checksum += dat[i];
        }
        checksum ^= 0xa5;
        checksum = (byte) checksum;

        Log.d(TAG, "<><> checksum: " + String.format("%x", (byte) checksum));
        return (byte) checksum;
    }

    /**
     * This is the inverse of pwmValue, so 75 gives index 3. Any value not in the table falls back
     * to index 0, the lowest step.
     */
    public void adjustPwm(int pwm) {
        switch (pwm) {
            case 10:
                pwmIndex = 0;
                break;

            case 25:
                pwmIndex = 1;
                break;

            case 50:
                pwmIndex = 2;
                break;

            case 75:
                pwmIndex = 3;
                break;

            case 100:
                pwmIndex = 4;
                break;

            default:
                pwmIndex = 0;
                break;
        }
    }


    /**
     * One or no connected light gets a 120 ms delay; two or more share 100 ms.
     */
    public void adjustDelayMs(int connect_num) {
        if (connect_num <= 1) {
            mBleManager.API_set_delayMs(120);
        } else if (2 == connect_num) {
            mBleManager.API_set_delayMs(100);
        } else if (connect_num >= 3) {
            mBleManager.API_set_delayMs(100);
        }
    }


    // ------------------------------ for BLECallback ------------------------------
    // callback for stat change
    @Override
    public void on_connection_state_changed(BLE_STATE_TYPE stateType, String btAddr) {
        // The connected count is read before the switch, so it already reflects the change being
        // reported.
        int connect_num = mBleManager.API_DB_device_connected_num();

        Log.d(TAG, "NNN MainActivity on_connection_state_changed stateType: " + stateType + " btAddr:" + btAddr + " connectNum:" + connect_num);
        switch (stateType) {


            case BLE_STATE_SERVICE_DISCOVER:

                if (ITEM_TYPE.ITEM_ADJUST == itemType) {
                    if (connect_num > 1) {
                        ll_battery.setVisibility(View.GONE);
                    }
                }

                send("connect to device:" + btAddr);
                adjustDelayMs(connect_num);
                break;

            // There is no break here, so a disconnect of all lights first resets the power state
            // and battery and then also runs the single-disconnect steps below.
            case BLE_STATE_DISCONNECT_ALL:
                pwmState = 0;
                curBattery = 0;
                send("disconnect to device:" + btAddr);

            // In adjust mode the battery panel is hidden when no light remains and shown when
            // exactly one remains, whatever its last level was.
            case BLE_STATE_DISCONNECT:

                if (ITEM_TYPE.ITEM_ADJUST == itemType) {
                    if (connect_num == 0) {
                        ll_battery.setVisibility(View.GONE);
                    }else if (1 == connect_num) {
                        ll_battery.setVisibility(View.VISIBLE);
                    }
                }

                adjustDelayMs(connect_num);
                send("disconnect to device:" + btAddr);

                break;

            default:
                break;
        }
    }

    // recv data from an old led controller
    private void processOldLed(byte[] dat, String btAddr){

        // Accepts only packets of at least 7 bytes whose first three bytes match the old header,
        // and only response packets among them.
        Log.d(TAG, "NNN old led, MainActivity on_recv_data btAddr:" + btAddr + " data:" + BLEUtil.byte2HexStr(dat));

        int connect_num = mBleManager.API_DB_device_connected_num();

        if(dat.length < 7) {
            Log.d(TAG, "NNN old led, MainActivity data is invalid.");
            return;
        }
        // 0x00, len, sirius
        if( (0x00 != dat[0]) || (0x09 != dat[1]) || (0x4B != dat[2])) {
            Log.d(TAG, "NNN MainActivity the data is illegal.");
            return;
        }

        if (PKT_RESPONSE != dat[3]) {          // is a response pkt ?
            Log.d(TAG, "NNN MainActivity it isn't a response package.");
            return;
        }

        if (PKT_RES_LED_STATE == dat[4]) {     // an response of get led state from led controller
            // The low bit of byte 6 is the on flag and the top four bits are the battery level.
            // For example, 0x51 gives on = 1 and battery 5.
            int isLedOn = dat[6] & 0x01;          // the lowest bit is led state
            int battery = (dat[6] >> 4) & 0x0F;   // 4 bit from the left is battery

            if (1 == isLedOn) {
                pwmState = 1;
            }
            Log.d(TAG, String.format("== MainActivity receive old led state successful, led state:%d, pwm:%d, battery:%d", isLedOn, dat[7], battery));

            // With more than one light connected, a single light's battery is not shown, because
            // the panel could show only one of them.
            if (connect_num > 1) {
                Log.d(TAG, "NNN MainActivity connectNum:" + connect_num + " don't need refresh UI");
                return;
            }
            // refresh UI
            showBattery(battery, 0);

        } else if (PKT_RES_ERROR == dat[4]) {  // an error response
            if ( (0x3B == dat[5]) ||           // old  dst addr
                    (0x3C == dat[5])) {           // new  dst addr
                Log.d(TAG, "NNN MainActivity get old led retransmit request package again. addr:" + btAddr);
            }
        }

    }

    /**
     * New-format state packets are recognised by bytes 2 to 6 rather than by the first byte and
     * the length, and need at least 9 bytes.
     */
    private void processNewLed(byte[] dat, String btAddr){

        Log.d(TAG, "NNN new led, MainActivity on_recv_data btAddr:" + btAddr + " data:" + BLEUtil.byte2HexStr(dat));
        int connect_num = mBleManager.API_DB_device_connected_num();

        if(dat.length < 9) {
            Log.d(TAG, "NNN new led, MainActivity data is invalid.");
            return;
        }

        // 0xA5, len, 0x4B, response, led_state, 0x46, 0x3E, len, data
        if( (0x4B == dat[2]) &&
                (PKT_RESPONSE == dat[3]) &&
                (PKT_RES_LED_STATE == dat[4]) &&
                (0x46 == dat[5]) &&
                (PKT_OPT_LED_STATE == dat[6])) {

            // Byte 7 holds the battery in the top four bits, the on flag in bit 0 and the charging
            // flag in bit 1. For example, 0x53 gives battery 5, on 1 and charging 1.
            int battery = (dat[7]>>4)&0x0F;
            int isLedOn = dat[7]&0x01;
            int isCharging = (dat[7]>>1)&0x01;

            if (1 == isLedOn) {
                pwmState = 1;
            }

            Log.d(TAG, String.format("== MainActivity receive new led state successful, led state:%d, pwm:%d, battery:%d, isCharging:%d",
                    isLedOn, dat[8], battery, isCharging));

            // Same rule as for old lights: the battery is refreshed only when one light or none is
            // connected.
            if (connect_num > 1) {
                Log.d(TAG, "NNN MainActivity connectNum:" + connect_num + " don't need refresh UI");
                return;
            }
            // refresh UI
            showBattery(battery, isCharging);


        } else if( (0x4B == dat[2]) &&
                (PKT_RESPONSE == dat[3]) &&
                (PKT_RES_ERROR == dat[4]) &&
                (0x46 == dat[5]) &&
                (PKT_OPT_LED_RETRANS == dat[6]) ) {
            Log.d(TAG, "NNN MainActivity get new led retransmit request package. addr:" + btAddr);
        }

    }


    /**
     * The level is stored first, even when it is not shown, so that the control tab can decide
     * later whether to show the panel.
     */
    private void showBattery(int battery, int isCharging) {
        curBattery = battery;

        if (battery > 0) {
            ll_battery.setVisibility(View.VISIBLE);
            if (battery > 9) {
                battery = 9;
            } else if (battery < 1) {
                battery = 1;
            }

            // The level is clamped to 1..9 and shown as (level + 1) * 10: 5 shows 60%, and 12 is
            // clamped to 9 and shows 100%.
            tv_battery_value.setText(String.format("%d" + "%%", (battery + 1) * 10));

            battery = battery - 1;
            if (battery < 0) {
                battery = 0;
            }

            // The drawable index is the clamped level minus one, 0..8, so the repeated last entry
            // of batteryPgIcon is never reached.
            img_batteryPg.setImageResource(batteryPgIcon[battery]);
            if (1 == isCharging) {
                img_batteryTop.setImageResource(R.drawable.charging_empty);
                img_batteryBottom.setImageResource(R.drawable.charging_full);
            } else {
                img_batteryTop.setImageResource(R.drawable.battery_empty);
                img_batteryBottom.setImageResource(R.drawable.battery_full);
            }
        }else {
            ll_battery.setVisibility(View.GONE);
        }

        // Outside adjust mode the panel is hidden again after being filled in, so the values are
        // ready for when the control tab opens.
        if (ITEM_TYPE.ITEM_ADJUST != itemType) {
            Log.d(TAG, "NNN MainActivity itemType:" + itemType + " don't need refresh UI");
            ll_battery.setVisibility(View.GONE);
            return;
        }

    }

    /**
     * The packet format is chosen from the device's stored version: version 0, or a missing table
     * entry, is parsed as an old light, and version 1 as a new light. Other versions are ignored.
     */
    @Override
    public void on_recv_dat(byte[] dat, String btAddr) {
        List<DeviceBean> beanList = null;
        DeviceBean bean = null;
        beanList = mBleManager.API_DB_device_get_items(BLEDeviceManager.TABLE_DBEAN_TYPE.TABLE_DBEAN_SINGLE, btAddr);
        if (null != beanList) {
            bean = beanList.get(0);
        } else {
            Log.d(TAG, "!!!attention!!! abnormal, can't get device item. " + btAddr);
        }

        if ( (null == bean) || (0 == bean.ver) ) {  // old led or bean is null
            processOldLed(dat, btAddr);
        } else if (1 == bean.ver) {                 // new led
            processNewLed(dat, btAddr);
        } else {                                    // unknown version
            // nothing
        }
    }

    // callback for data send done or fail
    @Override
    public void on_send_dat(int status, String btAddr) {
    }

    // callback for device list updates
    @Override
    public void on_update_device_list(BLE_UPDATE_LIST_TYPE updateType, String btAddr) {

    }

    /**
     * Serves the fragments straight from list in their fixed order, so the page count is always
     * the list's four entries.
     */
    class MyViewPagerAdapter extends FragmentPagerAdapter {
        public MyViewPagerAdapter(FragmentManager fm){
            super(fm);
        }
        @Override
        public Fragment getItem(int position) {
            return list.get(position);
        }
        @Override
        public int getCount() {
            return list.size();
        }
    }
    /**
     * Selecting a page is only logged; tab state is kept by the click handlers, not by page
     * changes.
     */
    class PageChange implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }
        @Override
        public void onPageSelected(int position) {
            Log.d(TAG, "aaaa onPageSelected "+position);
        }
        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    /**
     * Loaded in initView; the listeners show or hide the pager when each animation ends.
     */
    private Animation animShow, animHide;

    /**
     * beginX and beginY are set on touch down and stopX and stopY on touch up; only beginY feeds
     * the brightness calculation.
     */
    float beginX = 0, beginY = 0, stopX = 0, stopY = 0;

    // resend the led state if some connected device has not taken the pwm value
    Runnable timeoutCheckRunnable = new Runnable(){
        // Runs once per scheduling and does not reschedule itself, so a light that misses the
        // resend is not checked again until the next on/off or drag release.
        @Override public void run() {
            Log.d(TAG, "NNN timeoutCheck");
            BLEDeviceManager.getInstance().API_DB_table_show(BLE_TABLE_TYPE.BLE_TABLE_DBEAN);

            // Asks the manager whether any connected light has a state or brightness other than
            // the last one sent. If so, it sends both again and logs the matching on or off event.
            boolean changed =  BLEDeviceManager.getInstance().API_DB_device_none_pwm_exist(pwmState, pwmValue[pwmIndex]);

            if (changed) {
                sendLedCtlPkt((byte)pwmState, pwmValue[pwmIndex]);
                if (0 == pwmState) {
                    send("device is power off");
                }else {
                    send("device is power on:" + pwmValue[pwmIndex]);
                }
            }
        }
    };

}
