/*
 * Installs a prebuilt SQLite database from the app assets into the app's database directory the
 * first time each platform runs, then serves it through SQLiteOpenHelper. The constructor calls
 * firstRun, which checks a per-platform preference flag and, if it is set, has copyDBFile stream
 * the asset over the database file. The lifecycle callbacks add no schema, so tables come only
 * from the copied asset.
 */
package com.Mellador.Pi.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 数据库操作
 */
public class DBHelper extends SQLiteOpenHelper {
    private static final String TAG = "DBHelper";
    private Context context;
    private String product; //用于区分不同平台的标志
    /**
     * Set by copyDBFile on an IOException and read by firstRun right after the copy, so it is
     * reset before each attempt.
     */
    private boolean copyFailed;

    //数据库创建版本
    public static final int DB_VERSION = 1;
    //数据库表名
    public static final String TABLE_NAME_COMMAND = "command";

    /**
     * @param product 平台名，同时用作数据库名字
     */
    public DBHelper(Context context, String product, SQLiteDatabase.CursorFactory factory) {
        // The file name, for example "SpiderPi.db", is also the asset path that copyDBFile opens.
        super(context, product + ".db", factory, DB_VERSION);
        this.context = context;
        this.product = product;
        //解决第一次安装时需要安装数据库文件
        firstRun();
    }

    /**
     * The flag is cleared and saved only after a successful copy, so a failed copy is retried on a
     * later start.
     */
    private void firstRun() {
        // 平台区分的SharedPreferences
        String sharedPreferencesName = "FirstRun_";
        // Any other product shares the "FirstRun_" preferences file.
        if (product.equals("SpiderPi")) {
            sharedPreferencesName = "FirstRun_SpiderPi";
        } else if (product.equals("PuppyPi")) {
            sharedPreferencesName = "FirstRun_PuppyPi";
        }
        SharedPreferences prefs = context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
        // The key matches the preferences file name, and a missing key defaults to true, meaning
        // the copy is still needed.
        boolean run = prefs.getBoolean(sharedPreferencesName, true);
        SharedPreferences.Editor editor = prefs.edit();
        if (run) {
            //复制数据库文件
            copyFailed = false;
            copyDBFile();
            if (!copyFailed) {
                editor.putBoolean(sharedPreferencesName, false);
                editor.apply();
            }

            //设置数据库版本
            getWritableDatabase().setVersion(DB_VERSION);
        }
    }

    protected void copyDBFile() {
        InputStream in = null;
        FileOutputStream fout = null;
        try {
            in = context.getAssets().open(getDatabaseName());
            File desDir = context.getDatabasePath(getDatabaseName());
            Log.d("niubiltiy", "desDir = " + desDir);
            Log.d("niubiltiy", "desDir.length() = " + desDir.length());
            // Opening the stream truncates any existing database file before the asset bytes are
            // written.
            fout = new FileOutputStream(desDir);
            byte[] buf = new byte[8192];
            int len;
            // Stops at end of stream, where read returns -1.
            while ((len = in.read(buf)) > 0) {
                fout.write(buf, 0, len);
                fout.flush();
            }
        } catch (IOException e) {
            // The flag stays set, so the copy is attempted again on a later start.
            copyFailed = true;
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (fout != null) {
                    fout.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Left empty because the tables arrive in the copied asset file.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only logs the versions, so no schema change is applied on upgrade.
        Log.d(TAG, "oldVersion = " + oldVersion + ",  " + "newVersion = " + newVersion);
    }
}
