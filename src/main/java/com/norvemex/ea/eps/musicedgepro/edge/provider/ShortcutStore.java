package com.norvemex.ea.eps.musicedgepro.edge.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

public class ShortcutStore {

	public static String moduleName = "TLSHORTCUT";

	/**
	 * It is used to get value of a key from database. If there is no value associated to
	 * the key then returns an empty string.
	 * @param key is unique name for a value to be associated
	 * @return Returns value of Associated Type.
	 */
	public static String getValue(Context context, String key) {
		String[] projection = { "VALUE" };
		String value = null;
		try {
			Cursor cursor = context.getContentResolver().query(AppProvider.contentUri,
					projection, "KEY=?", new String[]{key}, null);

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					value = cursor
							.getString(cursor.getColumnIndex("VALUE"));
				}
				cursor.close();
			}
		} catch (Exception e) {
			value = "";
		}
		return value != null ? value : "";
	}

	public static int getInt(Context context, String key) {
		int num = -1993;
		try {
			String[] columns = { "VALUE" };

			Cursor cursor = context.getContentResolver().query(AppProvider.contentUri,
					columns, "KEY=?", new String[] { key }, null);

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					num = cursor
							.getInt(cursor.getColumnIndex("VALUE"));
				}
				cursor.close();
			}
		} catch (Exception e) {
			num = -1993;
		}
		return num;

	}

	/**
	 * Store /update any Integer type value in database, it will try to update the
	 * value if it already exist in database, else will add a new row in database
	 */
	public static void putInt(Context context, String key, int value) {
		try {
			ContentValues values = new ContentValues();
			values.put("KEY", key);
			values.put("MODULE", moduleName);
			values.put("VALUE", value);
			context.getContentResolver().insert(AppProvider.contentUri, values);
			Log.d("","");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static byte[] getBlob(Context context, String key) {
		try {
			String[] columns = { "VALUE" };

			Cursor cursor = context.getContentResolver().query(AppProvider.contentUri,
					columns, "KEY=?", new String[] { key }, null);

			if (cursor != null) {
				byte[] blob = cursor.moveToNext() ? cursor.getBlob(cursor.getColumnIndex("VALUE")) : null;
				cursor.close();
				return blob;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static void putString(Context context, String key, String value) {
		try {
			ContentValues values = new ContentValues();
			values.put("KEY", key);
			values.put("MODULE", moduleName);
			values.put("VALUE", value);
			context.getContentResolver().insert(AppProvider.contentUri, values);
			Log.d("","");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static long getLong(Context context, String key) {
		long num = -1993l;
		try {
			String[] columns = { "VALUE" };

			Cursor cursor = context.getContentResolver().query(AppProvider.contentUri,
					columns, "KEY=?", new String[] { key }, null);

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					num = cursor
							.getLong(cursor.getColumnIndex("VALUE"));
				}
				cursor.close();
			}
		} catch (Exception e) {
			num = -1993;
		}
		return num;

	}

	/**
	 * Store /update any Long type value in database, it will try to update the
	 * value if it already exist in database, else will add a new row in database
	 */
	public static void putLong(Context context, String key, long value) {
		try {
			ContentValues values = new ContentValues();
			values.put("KEY", key);
			values.put("MODULE", moduleName);
			values.put("VALUE", value);
			context.getContentResolver().insert(AppProvider.contentUri, values);
			Log.d("","");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
