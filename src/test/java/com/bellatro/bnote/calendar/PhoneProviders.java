package com.bellatro.bnote.calendar;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The phone's calendar and contacts providers as a run feeds them: events, contacts and their
 * birthdays. A query returns the rows of its table; only an "_id=?" selection filters them.
 */
public class PhoneProviders extends ContentProvider {
	private static final Map<String, List<Map<String, Object>>> TABLES = new LinkedHashMap<>();

	/** Registers the two providers with no rows. */
	public static void install() {
		TABLES.clear();
		Robolectric.buildContentProvider(PhoneProviders.class).create("com.android.calendar");
		Robolectric.buildContentProvider(PhoneProviders.class).create("com.android.contacts");
	}

	private static void add(String table, Object... keysAndValues) {
		Map<String, Object> row = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			row.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		TABLES.computeIfAbsent(table, k -> new ArrayList<>()).add(row);
	}

	public static void event(long id, String title, long start, long end) {
		add("com.android.calendar/events", "_id", id, "title", title, "dtstart", start, "dtend", end, "eventStatus", 1);
	}

	/** A contact with a birthday given as yyyy-MM-dd. */
	public static void contactBirthday(long id, String name, String birthday) {
		add("com.android.contacts/contacts", "_id", id, "display_name", name);
		add("com.android.contacts/data", "contact_id", id, "data1", birthday, "data2", 3,
				"mimetype", "vnd.android.cursor.item/contact_event");
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		List<Map<String, Object>> rows = TABLES.getOrDefault(uri.getAuthority() + uri.getPath(), new ArrayList<>());
		String[] columns = projection;
		if (columns == null) {
			columns = rows.isEmpty() ? new String[] { "_id" } : rows.get(0).keySet().toArray(new String[0]);
		}
		MatrixCursor cursor = new MatrixCursor(columns);
		for (Map<String, Object> row : rows) {
			if (selection != null && selection.startsWith("_id") && !String.valueOf(row.get("_id")).equals(args[0])) {
				continue;
			}
			Object[] values = new Object[columns.length];
			for (int i = 0; i < columns.length; i++) {
				values[i] = row.get(columns[i]);
			}
			cursor.addRow(values);
		}
		return cursor;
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
