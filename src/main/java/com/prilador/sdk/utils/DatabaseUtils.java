/*
 * Stores APK download records in one SQLite table behind a lazily created helper. insertRecord
 * writes a Record's fields and returns the new row id, and getRecord reads the same columns back
 * by that id. Each column holds one Record field under a short name, so the put list and the get
 * list must stay in step.
 */
package com.prilador.sdk.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * APK下载记录表，插入返回的行id作为 DownloadService 的 "id" 参数
 */
public class DatabaseUtils {
	private static final String TABLE = "download_record";
	private static Helper helper;

	private static class Helper extends SQLiteOpenHelper {
		Helper(Context context) {
			// Keeps the application context, so the static helper does not hold on to an Activity;
			// the schema version is 1.
			super(context.getApplicationContext(), "uniplay_download.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// With AUTOINCREMENT, row ids are not reused after deletes; id is the key that
			// getRecord searches by.
			db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ " url TEXT, pkg TEXT, cname TEXT, iaction TEXT, downsucc TEXT,"
					+ " installsucc TEXT, appactive TEXT, md5 TEXT, sin INTEGER, rpt INTEGER,"
					+ " appname TEXT, appicon TEXT, rtflag INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	/**
	 * The method is synchronized, so concurrent first calls create only one helper;
	 * getWritableDatabase may open or create the file on the calling thread.
	 */
	private static synchronized SQLiteDatabase db(Context context) {
		if (helper == null) {
			helper = new Helper(context);
		}
		return helper.getWritableDatabase();
	}

	public static long insertRecord(Context context, Record r) {
		ContentValues v = new ContentValues();
		v.put("url", r.url);
		v.put("pkg", r.packageName);
		v.put("cname", r.callbackNames);
		v.put("iaction", r.installAction);
		v.put("downsucc", r.downloadSuccUrls);
		v.put("installsucc", r.installSuccUrls);
		v.put("appactive", r.appActiveUrls);
		v.put("md5", r.md5);
		v.put("sin", r.sinFlag);
		v.put("rpt", r.reportType);
		v.put("appname", r.appName);
		v.put("appicon", r.appIcon);
		v.put("rtflag", r.reportTasksFlag);
		// SQLiteDatabase.insert returns -1 on failure, and that value is stored in r.id and
		// returned as it is.
		r.id = db(context).insert(TABLE, null, v);
		return r.id;
	}

	/** 按行id读取下载记录，不存在返回null */
	public static Record getRecord(Context context, long id) {
		Cursor c = db(context).query(TABLE, null, "id=?", new String[]{String.valueOf(id)},
				null, null, null);
		try {
			// An id with no row, including -1, gives null, and the finally block still closes the
			// cursor.
			if (!c.moveToFirst()) {
				return null;
			}
			Record r = new Record();
			r.id = id;
			r.url = c.getString(c.getColumnIndexOrThrow("url"));
			r.packageName = c.getString(c.getColumnIndexOrThrow("pkg"));
			r.callbackNames = c.getString(c.getColumnIndexOrThrow("cname"));
			r.installAction = c.getString(c.getColumnIndexOrThrow("iaction"));
			r.downloadSuccUrls = c.getString(c.getColumnIndexOrThrow("downsucc"));
			r.installSuccUrls = c.getString(c.getColumnIndexOrThrow("installsucc"));
			r.appActiveUrls = c.getString(c.getColumnIndexOrThrow("appactive"));
			r.md5 = c.getString(c.getColumnIndexOrThrow("md5"));
			r.sinFlag = c.getInt(c.getColumnIndexOrThrow("sin"));
			r.reportType = c.getInt(c.getColumnIndexOrThrow("rpt"));
			r.appName = c.getString(c.getColumnIndexOrThrow("appname"));
			r.appIcon = c.getString(c.getColumnIndexOrThrow("appicon"));
			r.reportTasksFlag = c.getInt(c.getColumnIndexOrThrow("rtflag"));
			return r;
		} finally {
			c.close();
		}
	}
}
