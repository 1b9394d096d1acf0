/*
 * Exposes the usage database to other components. query reads whichever table the last path
 * segment of the URI names, while call with method "update" records launch counts and settings
 * changes per persona. insert, update, delete and getType change nothing and return 0 or null, so
 * writes go only through call.
 */
package com.sec.knox.switcher.knoxusage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

public class KnoxUsageProvider extends ContentProvider {
	KnoxUsageDBHelper mDbHelper;
	String TAG = "KnoxusageProvider";

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		// One shared helper instance is obtained here, and every query and call goes through it.
		mDbHelper = KnoxUsageDBHelper.getInstance(getContext());
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		// The segment is quoted so it is read as a single identifier; for example, launch_new
		// becomes "launch_new".
		qb.setTables(quoteTableName(uri.getLastPathSegment()));
		qb.setStrict(true);
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			db = mDbHelper.getReadableDatabase();
		} catch (SQLiteException exception) {
			exception.printStackTrace();
		}
		// The cursor stays null when the database cannot be opened, so callers must handle a null
		// result.
		if (db != null) {
			c = qb.query(db, projection, selection, selectionArgs, null, null,
					sortOrder);
		}
		return c;
	}

	private static String quoteTableName(String name) {
		if (name == null) {
			return null;
		}
		// Doubles each embedded double quote before wrapping, so a"b becomes "a""b" and the name
		// cannot end the identifier early.
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		String personaId;
		ContentValues values = new ContentValues();
		if (method.equals("update")) {

			// Bumps one launch counter for the persona. An existing launch_new row has the named
			// counter and total_count incremented; a missing row is inserted with that counter set
			// to 1.
			if (arg.equals("launch_table_insert")) {
				personaId = extras
						.getString("persona_id");
				String type = extras
						.getString("type");
				Cursor c = mDbHelper.queryNewTable(personaId,
						"launch_new");

				if (c != null) {
					if (c.getCount() != 0) {
						c.moveToFirst();
						// Only these four column names are accepted, so the type string cannot
						// name any other column.
						if (type.equals("knox_icon")
								|| type.equals("lockscreen")
								|| type.equals("noti_panel")
								|| type.equals("total_count")) {
							int typeCount = c.getInt(c.getColumnIndex(type));
							values.put(type, typeCount + 1);
							// This is put after the type count, so when type is total_count this
							// put wins; both hold the same value anyway.
							values.put(
									"total_count",
									1 + c.getInt(c
											.getColumnIndex("total_count")));
							mDbHelper.updateLaunchTable(values, personaId);
						} else {
							Log.i(TAG, "Error: type received is wrong as " + type);
							c.close();
							return super.call(method, arg, extras);
						}
					} else {
						values.put(
								"persona_id",
								personaId);
						values.put(
								"knox_icon", 0);
						values.put(
								"lockscreen", 0);
						values.put(
								"noti_panel", 0);
						values.put(
								"total_count",
								1);
						// Comes after the zero defaults so that it overrides the matching column;
						// with type total_count it rewrites the same 1.
						values.put(type, 1);

						values.put(
								"usage_time", 0);
						values.put("app_usage",
								"");
						values.put("state", 1);

						// A single timestamp serves as both the track start and the creation time
						// of the new row.
						long time = KnoxUsageTimeManager
								.getCurrentTime(getContext());
						values.put(
								"track_start_ts",
								time);
						values.put(
								"creation_time",
								time);

						mDbHelper.insert(values,
								"launch_new");
					}
					c.close();
				}
			} else if (arg
					.equals("knox_settings_insert")) {
				String setting_menu = extras
						.getString("setting_menu");
				String setting_submenu = extras
						.getString("setting_submenu");
				personaId = extras
						.getString("persona_id");

				Cursor c = mDbHelper.queryNewTable(personaId,
						"launch_new");
				if (c != null) {
					if (c.getCount() != 0) {
						c.moveToFirst();
					} else {
						Log.e(TAG, "Launch table entry for persona not there. ignoreing settings change");
						c.close();
						return super.call(method, arg, extras);
					}
					int count = mDbHelper.getSettingsCount(personaId,
							setting_menu, setting_submenu);
					// A count of zero means there is no row yet for this menu and submenu, so one
					// is inserted with count 1; otherwise the stored count is incremented in
					// place.
					if (count == 0) {
						values.put("count", 1);
						values.put(
								"setting_menu",
								setting_menu);
						values.put(
								"setting_submenu",
								setting_submenu);
						values.put(
								"creation_time",
								c.getLong(c
										.getColumnIndex("creation_time")));
						values.put(
								"track_start_ts",
								c.getLong(c
										.getColumnIndex("track_start_ts")));
						values.put(
								"persona_id",
								personaId);
						mDbHelper.insert(
								values,
								"knoxsettings_new");
					} else {
						values.put("count",
								count + 1);
						mDbHelper.updateSettingsTable(values, personaId,
								setting_menu, setting_submenu);
					}
					c.close();
				}
			}

		}
		// Always returns the superclass result; nothing done above is reported back in the bundle.
		return super.call(method, arg, extras);
	}
}
