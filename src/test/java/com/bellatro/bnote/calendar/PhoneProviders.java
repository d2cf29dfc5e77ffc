package com.bellatro.bnote.calendar;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

/**
 * The phone's calendar and contacts providers as a run feeds them: events, contacts and their
 * birthdays, kept in an in-memory SQLite database. A query applies the app's own selection,
 * arguments and order to the table named by the URI's last segment.
 */
public class PhoneProviders extends ContentProvider {
	private static SQLiteDatabase db;

	/** Registers the two providers with no rows. */
	public static void install() {
		db = SQLiteDatabase.create(null);
		db.execSQL("create table events (_id integer, title text, dtstart integer, dtend integer, eventStatus integer)");
		db.execSQL("create table contacts (_id integer, display_name text)");
		db.execSQL("create table data (contact_id integer, data1 text, data2 integer, mimetype text)");
		Robolectric.buildContentProvider(PhoneProviders.class).create("com.android.calendar");
		Robolectric.buildContentProvider(PhoneProviders.class).create("com.android.contacts");
	}

	public static void event(long id, String title, long start, long end) {
		db.execSQL("insert into events values (?, ?, ?, ?, 1)", new Object[] { id, title, start, end });
	}

	/** A contact with a birthday given as yyyy-MM-dd. */
	public static void contactBirthday(long id, String name, String birthday) {
		db.execSQL("insert into contacts values (?, ?)", new Object[] { id, name });
		db.execSQL("insert into data values (?, ?, 3, 'vnd.android.cursor.item/contact_event')",
				new Object[] { id, birthday });
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		return db.query(uri.getLastPathSegment(), projection, selection, args, null, null, sortOrder);
	}

	@Override
	public boolean onCreate() {
		return true;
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
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
