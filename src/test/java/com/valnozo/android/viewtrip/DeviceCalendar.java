/*
 * Serves the platform calendar's content URIs from an in-memory SQLite database, so the app's
 * calendar code can read and write events under Robolectric. install registers the provider under
 * the com.android.calendar authority. onCreate builds a calendars table holding one calendar and
 * an empty events table. query, insert and update each take the URI's first path segment as the
 * table name, so a URI ending in /events works on the events table.
 */
package com.valnozo.android.viewtrip;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

/** The platform's calendar, which Robolectric lacks: one calendar and its events, in SQLite. */
public class DeviceCalendar extends ContentProvider {
	SQLiteDatabase db;

	/** The calendar, registered for the app's calendar queries. */
	static DeviceCalendar install() {
		return Robolectric.setupContentProvider(DeviceCalendar.class, "com.android.calendar");
	}

	@Override
	public boolean onCreate() {
		// Passing null creates an in-memory database, so each provider starts empty apart from the
		// rows added below.
		db = SQLiteDatabase.create(null);
		db.execSQL("create table calendars (_id integer primary key, calendar_displayName text, calendar_timezone text)");
		db.execSQL("insert into calendars values (1, 'Mine', 'Europe/London')");
		db.execSQL("create table events (_id integer primary key, calendar_id integer, title text, description text, eventLocation text,"
				+ " dtstart integer, dtend integer, allDay integer, eventTimezone text, availability integer, deleted integer default 0)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
		return db.query(uri.getPathSegments().get(0), columns, selection, args, null, null, order);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The new row id that SQLite returns is appended to the URI; a failed insert returns -1,
		// which would then end the URI.
		return ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(0), null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		// Only the row whose _id equals the URI's last segment is updated; the selection and its
		// args are not used here.
		return db.update(uri.getPathSegments().get(0), values, "_id=?", new String[] {uri.getLastPathSegment()});
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
