/*
 * Opens the app's SQLite database normalLib.db through one process-wide helper and creates both
 * tables the first time the file is made. getInstance hands every caller the same helper. It is
 * built on the application context, so it does not hold on to any activity.
 */
package com.ralrirex.normalLib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The column order of both tables is the order the inserts in BLEDeviceManager give values in.
 */
public class MyDbHelper extends SQLiteOpenHelper {
    private static MyDbHelper instance;

    private MyDbHelper(Context context) {
        super(context, "normalLib.db", null, 1);
    }

    /**
     * Synchronized so threads racing on the first call cannot build two helpers. Once the helper
     * exists, later contexts are ignored.
     */
    public static synchronized MyDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new MyDbHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table deviceBean(id integer primary key autoincrement, btAddr text, name text,"
                + " isChoose integer, isConnected integer, cnt integer, rssi integer, isOPen integer, pwm integer,"
                + " flag integer, ver integer, productId integer, isCharge integer)");
        db.execSQL("create table deviceInfo(id integer primary key autoincrement, btAddr text, name text,"
                + " companyId integer, productId integer, productIndex integer, singleCtl integer)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
