/*
 * Stand-in for the device's calendar provider (authority CalendarContract.AUTHORITY, "com.android.calendar"),
 * which belongs to the host and which Robolectric does not have. A small in-memory ContentProvider: it
 * holds the Calendars, Events, Instances and Reminders rows a run inserts and answers the queries, updates
 * and deletes the app makes (KiwiLocalCalendarHelper):
 *   content://com.android.calendar/<table>            all rows, or those a selection "col = ?" [AND ...] picks
 *   content://com.android.calendar/<table>/<id>       the row with that _id
 *   content://com.android.calendar/instances/when/<begin>/<end>   Instances rows with begin <= end and end >= begin
 * It expands no recurrence rules: a run puts in the Instances rows (event_id, begin, end) of the occurrences
 * it needs, with insert(Instances.CONTENT_URI, ...). Deleting an event deletes its Instances and Reminders
 * rows, as the device's provider does.
 * Runs that use it register it: Robolectric.setupContentProvider(CalendarProviderStandIn.class,
 * CalendarContract.AUTHORITY).
 */
package calendarprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.CalendarContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CalendarProviderStandIn extends ContentProvider {

	private static final Pattern COLUMN_IS_ARG = Pattern.compile("(\\w+)\\s*=\\s*\\?");

	private final Map<String, List<ContentValues>> tables = new HashMap<String, List<ContentValues>>();
	private long nextId = 1;

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<ContentValues> found = new ArrayList<ContentValues>();
		for (ContentValues row : rows(uri)) {
			if (matches(row, uri, selection, selectionArgs)) {
				found.add(row);
			}
		}
		if (projection == null) {
			projection = found.isEmpty() ? new String[] { BaseColumns._ID } : found.get(0).keySet().toArray(new String[0]);
		}
		MatrixCursor cursor = new MatrixCursor(projection);
		for (ContentValues row : found) {
			Object[] values = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				values[i] = row.get(projection[i]);
			}
			cursor.addRow(values);
		}
		return cursor;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		if (!row.containsKey(BaseColumns._ID)) {
			row.put(BaseColumns._ID, nextId++);
		}
		rows(uri).add(row);
		return ContentUris.withAppendedId(uri, row.getAsLong(BaseColumns._ID));
	}

	@Override
	public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = 0;
		for (ContentValues row : rows(uri)) {
			if (matches(row, uri, selection, selectionArgs)) {
				row.putAll(values);
				count++;
			}
		}
		return count;
	}

	@Override
	public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = 0;
		for (Iterator<ContentValues> it = rows(uri).iterator(); it.hasNext();) {
			ContentValues row = it.next();
			if (matches(row, uri, selection, selectionArgs)) {
				it.remove();
				count++;
				if ("events".equals(uri.getPathSegments().get(0))) {
					String eventId = row.getAsString(BaseColumns._ID);
					delete(CalendarContract.Instances.CONTENT_URI, CalendarContract.Instances.EVENT_ID + " = ?", new String[] { eventId });
					delete(CalendarContract.Reminders.CONTENT_URI, CalendarContract.Reminders.EVENT_ID + " = ?", new String[] { eventId });
				}
			}
		}
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/** The table is the first path segment: calendars, events, instances or reminders. */
	private List<ContentValues> rows(Uri uri) {
		String table = uri.getPathSegments().get(0);
		List<ContentValues> rows = tables.get(table);
		if (rows == null) {
			rows = new ArrayList<ContentValues>();
			tables.put(table, rows);
		}
		return rows;
	}

	private static boolean matches(ContentValues row, Uri uri, String selection, String[] selectionArgs) {
		List<String> path = uri.getPathSegments();
		if ("instances".equals(path.get(0))) {
			if (path.size() >= 4) {
				long begin = Long.parseLong(path.get(2));
				long end = Long.parseLong(path.get(3));
				if (row.getAsLong(CalendarContract.Instances.BEGIN) > end || row.getAsLong(CalendarContract.Instances.END) < begin) {
					return false;
				}
			}
		} else if (path.size() == 2 && !path.get(1).equals(row.getAsString(BaseColumns._ID))) {
			return false;
		}
		if (selection != null) {
			Matcher m = COLUMN_IS_ARG.matcher(selection);
			for (int i = 0; m.find(); i++) {
				if (!Objects.equals(selectionArgs[i], row.getAsString(m.group(1)))) {
					return false;
				}
			}
		}
		return true;
	}
}
