/*
 * Base for a row object of one table in the shared MxApp.db helper. Each instance knows its table
 * name; subclasses read columns in getFromDB and build the column values in putToDB, which insert
 * and update send to SQLite. DbFunc runs table-wide queries, making a throwaway instance to learn
 * the table name and a new instance for each row. _data holds the row's JSON text, which init
 * parses once into data_parsed for getS to read.
 */
package com.lorravik.mx2video;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lorravik.common.MxApp;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of a table in MxApp.db. Subclasses map their columns in getFromDB and putToDB; the
 * JSON in _data is parsed into data_parsed by init() while enableData is on. Where clauses always
 * take their values as ? arguments.
 */
public class DbEntry {
	/**
	 * 0 means the row has not been stored yet; insertOrUpdate() picks update or insert by this.
	 */
	public int _id = 0;
	public long _time = 0;
	public String _data = "{}";
	public JsonObject data_parsed;
	public boolean enableData = true;

	/**
	 * Set by each subclass through its constructor; DbFunc.table reads it from a fresh instance.
	 */
	protected String mTable;

	static final Gson gson = new Gson();

	public DbEntry(String table) {
		mTable = table;
	}

	public void init() {
		try {
			// Parses only while data_parsed is null. Bad JSON, or JSON that is not an object,
			// leaves it null, and getS then answers "".
			if (enableData && data_parsed == null)
				data_parsed = gson.fromJson(_data, JsonElement.class).getAsJsonObject();
		} catch (Exception e) {
		}
	}

	public void getFromDB(Cursor cursor) {
	}

	public ContentValues putToDB() {
		return new ContentValues();
	}

	/**
	 * Returns false when the row could not be inserted (for example a duplicate unique value).
	 */
	public boolean insert() {
		// SQLite's insert returns -1 instead of throwing on failure. The new row id is narrowed to
		// int.
		long id = MxApp.db.getWritableDatabase().insert(mTable, null, putToDB());
		if (id == -1) return false;
		_id = (int) id;
		return true;
	}

	public boolean update() {
		// True when at least one row changed.
		return MxApp.db.getWritableDatabase().update(mTable, putToDB(), "id = ?", new String[] { _id + "" }) > 0;
	}

	public boolean insertOrUpdate() {
		return _id > 0 ? update() : insert();
	}

	/**
	 * Updates the rows matching where, or inserts this entry when none matches.
	 */
	public boolean insertOrUpdate(String where, String[] args) {
		// Tries the update first; only when no row matches does it insert, which sets _id to the
		// new row id.
		if (MxApp.db.getWritableDatabase().update(mTable, putToDB(), where, args) > 0) return true;
		return insert();
	}

	/**
	 * A field of the parsed data as text, or "" when it is missing.
	 */
	public String getS(String field) {
		try {
			// A missing field, an object value or a null data_parsed all throw here and become "".
			return data_parsed.get(field).getAsString();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Table-wide queries for a DbEntry subclass; the table comes from the class's no-argument
	 * constructor.
	 */
	public static class DbFunc {

		static String table(Class<? extends DbEntry> c) {
			try {
				// Subclasses need an accessible no-argument constructor; any failure is rethrown
				// unchecked.
				return c.newInstance().mTable;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		public static List<DbEntry> get(Class<? extends DbEntry> c, String where, String[] args) {
			List<DbEntry> list = new ArrayList<DbEntry>();
			SQLiteDatabase db = MxApp.db.getReadableDatabase();
			// where is placed into the SQL as written, and its ? placeholders are filled from
			// args, e.g. "name = ?" with {"x"}. It must not be empty, since "WHERE " alone is a
			// syntax error.
			Cursor cursor = db.rawQuery("SELECT * FROM " + table(c) + " WHERE " + where, args);
			try {
				while (cursor.moveToNext()) {
					DbEntry e = c.newInstance();
					e.getFromDB(cursor);
					list.add(e);
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			} finally {
				// The cursor is closed even when a row fails to map.
				cursor.close();
			}
			return list;
		}

		public static DbEntry get1(Class<? extends DbEntry> c, String where, String[] args) {
			List<DbEntry> list = get(c, where, args);
			// Loads every matching row and keeps only the first; null when none match.
			return list.size() > 0 ? list.get(0) : null;
		}

		public static int count(Class<? extends DbEntry> c, String where, String[] args) {
			Cursor cursor = MxApp.db.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + table(c) + " WHERE " + where, args);
			try {
				// COUNT(*) always yields one row; the moveToFirst check only adds a 0 fallback.
				return cursor.moveToFirst() ? cursor.getInt(0) : 0;
			} finally {
				cursor.close();
			}
		}

		public static int delete(Class<? extends DbEntry> c, String where, String[] args) {
			// Returns the number of rows removed.
			return MxApp.db.getWritableDatabase().delete(table(c), where, args);
		}

		public static int update(Class<? extends DbEntry> c, String where, String[] args, ContentValues values) {
			return MxApp.db.getWritableDatabase().update(table(c), values, where, args);
		}
	}
}
