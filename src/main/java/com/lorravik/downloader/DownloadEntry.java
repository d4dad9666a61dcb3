/*
 * Holds one download record and maps it to a row of the SQLite "download" table: URL, save folder
 * and name, size, progress, status, creation time and a JSON text column for extra values. The
 * URL-based and Cursor-based constructors end in init(), which fills a missing file name from the
 * URL and parses _data into data_parsed. putToDB serialises data_parsed back into _data before
 * building ContentValues, so data_parsed is the copy that edits should go to. Each db* method gets
 * its own database handle from MxApp.db.
 */
package com.lorravik.downloader;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lorravik.common.MxApp;
import com.lorravik.common.MxUtil;
import com.lorravik.common.ui.BaseApplication;

import java.util.ArrayList;
import java.util.List;

public class DownloadEntry {
	public static final String TABLE_NAME = "download";
	/**
	 * Values stored in the status column.
	 */
	public static final int STATUS_PAUSED = 0, STATUS_DOWNLOADING = 1,
			STATUS_COMPLETED = 2, STATUS_FAILED = 3;

	public static final String DEFAULT_PATH = Environment
			.getExternalStorageDirectory() + "/Download/";

	public long _id = 0;
	public String _url_file = "";
	public String _save_path = "";
	public String _save_file_name = "";
	public long _file_size = 0;
	public float _download_percent = 0f;
	public int _status = STATUS_PAUSED;
	public long _time = 0;
	/**
	 * JSON text of the data column; init() parses it into data_parsed and putToDB() rewrites it
	 * from data_parsed.
	 */
	public String _data = "{}";

	public String custom;
	public JsonObject data_parsed;

	static final Gson gs = new Gson();

	public DownloadEntry() {

	}

	public static String getFilenameFromUrl(String fileUrl) {
		int queryPosition = fileUrl.lastIndexOf('?');
		if (queryPosition == -1) {
			return MxUtil.encodeFileName(fileUrl.substring(fileUrl
					.lastIndexOf('/') + 1));
		}
		return MxUtil.encodeFileName(fileUrl.substring(
				fileUrl.lastIndexOf('/', queryPosition) + 1, queryPosition));
	}

	/**
	 * With no dot, lastIndexOf gives -1, so the whole name is returned; "clip.mp4" gives "mp4".
	 */
	public static String getExtFromName(String fileName) {
		return fileName.substring(fileName.lastIndexOf(".") + 1);
	}

	public DownloadEntry(String custom) {
		// An id of -1 makes dbUpdate() refuse to write this entry.
		_id = -1;
		this.custom = custom;
	}

	public DownloadEntry(Cursor c) {
		getFromDB(c);
	}

	public DownloadEntry(String ul, String sp, String sfn) {

		_url_file = ul;
		_save_path = sp;
		_save_file_name = MxUtil.encodeFileName(sfn);
		_time = (new java.util.Date()).getTime();

		init();
	}
	
	
	/**
	 * Thumbnail URL and script text go into the data JSON, read back later by getImgUrl() and
	 * calculateDownloadLink().
	 */
	public DownloadEntry(String ul, String sp, String sfn,String thumbnailURL,String jsRun) {

		_url_file = ul;
		_save_path = sp;
		_save_file_name = MxUtil.encodeFileName(sfn);

		data_parsed = new JsonObject();
		data_parsed.addProperty("thumbnail", thumbnailURL);
		data_parsed.addProperty("jsRun", jsRun);

		_data = gs.toJson(data_parsed);
		
		_time = (new java.util.Date()).getTime();

		init();
	}

	public void init() {

		if (_save_file_name == null || _save_file_name.length() == 0) {

			_save_file_name = getFilenameFromUrl(_url_file);
		}

		// If _data is not a JSON object the exception is dropped and data_parsed keeps its earlier
		// value, which is null for an entry read from a Cursor.
		try {
			data_parsed = gs.fromJson(_data, JsonElement.class)
					.getAsJsonObject();

		} catch (Exception e) {

		}

	}

	public String getFileSize() {
		return MxUtil.fileSizeToString(_file_size);
	}

	/**
	 * Returns "" when data_parsed is null or has no thumbnail.
	 */
	public String getImgUrl() {
		String ret = "";
		try {

			ret = data_parsed.get("thumbnail").getAsString();

		} catch (Exception e) {

		}
		return ret;
	}

	/**
	 * Runs the stored script through BaseApplication.app.jsRun and takes the "data" string of its
	 * result as the new URL, then saves it. On any error the stack trace is printed and _url_file
	 * stays unchanged when the failure comes before the assignment.
	 */
	public void calculateDownloadLink() {
		try {
			if (data_parsed.get("jsRun") != null) {
				String jsRun = data_parsed.get("jsRun").getAsString();
				JsonObject r = BaseApplication.app.jsRun(jsRun, true);
				
				_url_file = r.get("data").getAsString();
				
				dbUpdate();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void getFromDB(Cursor c) {
		// Column indexes follow the column order in dbTableCreate, so SELECT * queries depend on
		// that order; the percent is read as an int, dropping any fraction.
		_id = c.getInt(0);
		_url_file = c.getString(1);
		_save_path = c.getString(2);
		_save_file_name = MxUtil.encodeFileName(c.getString(3));
		_file_size = c.getLong(4);
		_download_percent = c.getInt(5);
		_status = c.getInt(6);
		_time = c.getLong(7);
		_data = c.getString(8);

		init();
	}

	public ContentValues putToDB() {
		// No id is put, so an insert lets AUTOINCREMENT choose it and an update leaves it
		// unchanged.
		ContentValues ret = new ContentValues();
		_data = gs.toJson(data_parsed);

		ret.put("url_file", _url_file);
		ret.put("save_path", _save_path);
		ret.put("save_file_name", MxUtil.encodeFileName(_save_file_name));
		ret.put("file_size", _file_size);
		ret.put("download_percent", _download_percent);
		ret.put("status", _status);
		ret.put("time", _time);
		ret.put("data", _data);

		return ret;
	}

	/**
	 * Returns null when the key is absent or data_parsed is null.
	 */
	public JsonElement getData(String s) {
		JsonElement ret = null;
		try {
			ret = data_parsed.get(s);
		} catch (Exception e) {

		}
		return ret;
	}

	public static void dbTableCreate(SQLiteDatabase db) {
		try {
			// IF NOT EXISTS makes repeat calls harmless, and any SQL error is ignored; the index
			// serves newest-first lookups by time.
			db.execSQL("CREATE TABLE IF NOT EXISTS '" + TABLE_NAME
					+ "' (id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "url_file TEXT," + "save_path TEXT,"
					+ "save_file_name TEXT, " + "file_size INTEGER,"
					+ "download_percent INTEGER," + "status INTEGER,"
					+ "time INTEGER," + "data TEXT)");

			db.execSQL("CREATE INDEX IF NOT EXISTS " + TABLE_NAME
					+ "_time ON " + TABLE_NAME + "(time DESC)");
		} catch (Exception e) {
		}
	}

	public static void dbTableUpgrade(SQLiteDatabase db, int oldVersion,
			int newVersion) {

		// Only creates what is missing; existing rows and columns are kept as they are.
		dbTableCreate(db);

	}

	public boolean dbAdd() {

		SQLiteDatabase db = MxApp.db.getWritableDatabase();
		ContentValues values = putToDB();

		// insert returns -1 on failure, which is stored in _id, so a later dbUpdate() does
		// nothing.
		_id = db.insert(TABLE_NAME, null, values);
		db.close(); // Closing database connection

		return _id != -1;
	}

	public boolean dbUpdate() {
		boolean ret = true;
		// 0 and -1 both mean the entry has no saved row. Otherwise true is returned whether or not
		// a row matched.
		if (_id == 0 || _id == -1) {
			ret = false;
		} else {
			SQLiteDatabase db = MxApp.db.getWritableDatabase();
			ContentValues values = putToDB();

			db.update(TABLE_NAME, values, "id = ?", new String[] { "" + _id });
			db.close(); // Closing database connection
		}
		return ret;
	}

	public void dbGetById(long id) {
		SQLiteDatabase db = MxApp.db.getReadableDatabase();
		Cursor c = db.rawQuery("SELECT  * FROM " + TABLE_NAME
				+ " WHERE id = ? ", new String[] { id + "" });
		// With no matching row the fields keep their current values.
		if (c.moveToFirst()) {
			getFromDB(c);
		}
		c.close();
	}

	public List<DownloadEntry> dbGet(String where, String args[]) {
		List<DownloadEntry> ret = new ArrayList<DownloadEntry>();

		SQLiteDatabase db = MxApp.db.getReadableDatabase();
		// The where text is appended after WHERE and must be valid SQL; values for its ?
		// placeholders come from args.
		Cursor c = db.rawQuery("SELECT  * FROM " + TABLE_NAME + " WHERE "
				+ where, args);

		if (c.moveToFirst()) {
			do {
				DownloadEntry p = new DownloadEntry(c);

				ret.add(p);
			} while (c.moveToNext());
		}
		c.close();

		return ret;
	}

	public List<DownloadEntry> dbGetAll() {
		return dbGetAll(-1);
	}

	public List<DownloadEntry> dbGetAll(int limit) {
		List<DownloadEntry> ret = new ArrayList<DownloadEntry>();

		String selectQuery = "SELECT  * FROM " + TABLE_NAME;
		// A limit of 0 or less means no limit. There is no ORDER BY, so rows come in SQLite's own
		// order.
		if (limit > 0)
			selectQuery += " LIMIT " + limit;

		SQLiteDatabase db = MxApp.db.getWritableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);

		if (c.moveToFirst()) {
			do {
				DownloadEntry p = new DownloadEntry(c);

				ret.add(p);
			} while (c.moveToNext());
		}
		c.close();

		return ret;

	}

	public void delete() {
		dbDeleteById(_id);

	}

	public void dbDelete(String where, String[] args) {
		SQLiteDatabase db = MxApp.db.getWritableDatabase();
		db.delete(TABLE_NAME, where, args);
		db.close();
	}

	public void dbDeleteById(long id) {
		SQLiteDatabase db = MxApp.db.getWritableDatabase();
		db.delete(TABLE_NAME, "id = ?", new String[] { id + "" });
		db.close();
	}

	public void dbDeleteAll() {
		SQLiteDatabase db = MxApp.db.getWritableDatabase();
		// An empty where clause deletes every row.
		db.delete(TABLE_NAME, "", null);
		db.close();
	}

}
