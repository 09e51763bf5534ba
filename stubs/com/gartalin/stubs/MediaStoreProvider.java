package com.gartalin.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;

/**
 * Stands in for Android's media provider (authority "media"), which Robolectric does not have: the
 * video table behind MediaStore.Video.Media (content://media/<volume>/video/media and .../<id>) in
 * an in-memory SQLite database. Register it with Robolectric.setupContentProvider(
 * MediaStoreProvider.class, "media") and insert a row per video file, as the media scanner would;
 * _display_name, _size, mime_type and date_modified default to the file's own. getType of an item is its
 * mime_type. Changes are notified on the URI they touch.
 */
public class MediaStoreProvider extends ContentProvider {
	private static final String TABLE = "video";
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI("media", "*/video/media", 1);
		MATCHER.addURI("media", "*/video/media/#", 2);
	}

	private SQLiteDatabase mDb;

	@Override
	public boolean onCreate() {
		mDb = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, "
						+ "_display_name TEXT, mime_type TEXT, _size INTEGER, width INTEGER, height INTEGER, "
						+ "duration INTEGER, date_modified INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase();
		return true;
	}

	/** The selection, narrowed to the row of an item URI. */
	private static String where(Uri uri, String selection) {
		if (MATCHER.match(uri) == -1) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return MATCHER.match(uri) == 2 ? DatabaseUtils.concatenateWhere(selection, "_id=?") : selection;
	}

	private static String[] args(Uri uri, String[] selectionArgs) {
		return MATCHER.match(uri) == 2
				? DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getLastPathSegment() })
				: selectionArgs;
	}

	private void notifyChange(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor c = mDb.query(TABLE, projection, where(uri, selection), args(uri, selectionArgs), null, null,
				sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		if (MATCHER.match(uri) == 1) {
			return "vnd.android.cursor.dir/video";
		}
		Cursor c = query(uri, new String[] { "mime_type" }, null, null, null);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		where(uri, null);
		File file = new File(values.getAsString("_data"));
		if (!values.containsKey("_display_name")) {
			values.put("_display_name", file.getName());
		}
		if (!values.containsKey("_size")) {
			values.put("_size", file.length());
		}
		if (!values.containsKey("mime_type")) {
			values.put("mime_type", MimeTypeMap.getSingleton()
					.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName())));
		}
		if (!values.containsKey("date_modified")) {
			values.put("date_modified", file.lastModified() / 1000);
		}
		Uri item = ContentUris.withAppendedId(uri, mDb.insert(TABLE, null, values));
		notifyChange(item);
		return item;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = mDb.update(TABLE, values, where(uri, selection), args(uri, selectionArgs));
		if (count > 0) {
			notifyChange(uri);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = mDb.delete(TABLE, where(uri, selection), args(uri, selectionArgs));
		if (count > 0) {
			notifyChange(uri);
		}
		return count;
	}
}
