package com.gartalin.widget.media;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.net.Uri;

/**
 * Stores what each home-screen widget shows: one row per widget id with its type, its value and
 * the kind of widget that wrote it.
 */
public class WidgetDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "widgets.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_WIDGETS = "widgets";
    private static final String FIELD_APPWIDGET_ID = "appWidgetId";
    private static final String FIELD_TYPE = "widgetType";
    private static final String FIELD_VALUE = "value";
    private static final String FIELD_KIND = "kind";

    /** One picture, given by its URI. */
    private static final int TYPE_PHOTO = 0;
    /** The videos of one folder; the value is the folder's path. */
    public static final int TYPE_ALBUM = 1;
    /** All videos of a storage device; the value is the device number. */
    public static final int TYPE_DEVICE = 2;

    public static class Entry {
        public final int widgetId;
        public final int type;
        public final String value;

        Entry(int widgetId, int type, String value) {
            this.widgetId = widgetId;
            this.type = type;
            this.value = value;
        }
    }

    public WidgetDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_WIDGETS + " (" + FIELD_APPWIDGET_ID
                + " INTEGER PRIMARY KEY, " + FIELD_TYPE + " INTEGER, " + FIELD_VALUE + " TEXT, "
                + FIELD_KIND + " INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_WIDGETS);
        onCreate(db);
    }

    /** Replaces the widget's entry. */
    public void setWidget(int widgetId, int type, String value, int kind) {
        ContentValues values = new ContentValues();
        values.put(FIELD_APPWIDGET_ID, widgetId);
        values.put(FIELD_TYPE, type);
        values.put(FIELD_VALUE, value);
        values.put(FIELD_KIND, kind);
        getWritableDatabase().replace(TABLE_WIDGETS, null, values);
    }

    /** Stores a one-picture widget by the picture's URI; image is not kept, the URI is reloaded. */
    public void setPhoto(int widgetId, Uri uri, Bitmap image, int kind) {
        setWidget(widgetId, TYPE_PHOTO, uri.toString(), kind);
    }

    /** The widget's entry if it was written with this kind, else null. */
    public Entry getEntry(int widgetId, int kind) {
        Cursor c = getReadableDatabase().query(TABLE_WIDGETS,
                new String[] {FIELD_TYPE, FIELD_VALUE},
                FIELD_APPWIDGET_ID + "=? AND " + FIELD_KIND + "=?",
                new String[] {String.valueOf(widgetId), String.valueOf(kind)}, null, null, null);
        try {
            return c.moveToFirst() ? new Entry(widgetId, c.getInt(0), c.getString(1)) : null;
        } finally {
            c.close();
        }
    }

    public void deleteEntry(int widgetId) {
        getWritableDatabase().delete(TABLE_WIDGETS, FIELD_APPWIDGET_ID + "=?",
                new String[] {String.valueOf(widgetId)});
    }
}
