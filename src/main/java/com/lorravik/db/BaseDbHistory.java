/*
 * Playback history row for the "history" table, holding a video id, title, JSON data blob,
 * timestamp and resume position. The constructors put title, thumbnail and duration into the
 * data_parsed JSON and serialize it to _data. Rows read back from the database rebuild data_parsed
 * from _data in init. putToDB folds the playlist into that JSON before saving, and getPlaylist and
 * getDuration read their values back out of it.
 */
package com.lorravik.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lorravik.mx2video.BasePlaylist;
import com.lorravik.mx2video.DbEntry;

import java.util.Date;

public class BaseDbHistory extends DbEntry {
	public static String TABLE_NAME = "history";

	public String _video_id, _title,_data;
	public long _current_position, _duration;
	static Gson gs = new Gson();

	public BasePlaylist _playlist;

	public BaseDbHistory() {
		super(TABLE_NAME);
	}

	/**
	 * _time is stamped with the current clock time in milliseconds when the entry is built.
	 */
	public BaseDbHistory(String video_id, String title, String thumbnail,
			long duration, long current_position) {
		super(TABLE_NAME);
		this._video_id = video_id;
		this.data_parsed = new JsonObject();
		this.data_parsed.addProperty("title", title);
		this.data_parsed.addProperty("thumbnail", thumbnail);
		this.data_parsed.addProperty("duration", duration);
		this._data = gs.toJson(data_parsed);
		this._time = new Date().getTime();
		this._current_position = current_position;
		this._duration = duration;
		this._title = title;
		this._playlist = null;
		init();
	}

	public BaseDbHistory(String video_id, String title, String thumbnail,
			long duration, long current_position, BasePlaylist playlist) {
		super(TABLE_NAME);
		this._video_id = video_id;
		this.data_parsed = new JsonObject();
		this.data_parsed.addProperty("title", title);
		this.data_parsed.addProperty("thumbnail", thumbnail);
		this.data_parsed.addProperty("duration", duration);
		this._data = gs.toJson(data_parsed);
		this._time = new Date().getTime();
		this._current_position = current_position;
		this._duration = duration;
		this._title = title;
		this._playlist = playlist;
		init();
	}

	public BasePlaylist getPlaylist() {
		// A playlist stored in the JSON takes precedence and is rebuilt as a new object on every
		// call; otherwise the field set by the constructor is returned.
		if (data_parsed.get("playlist") != null) {
			_playlist = new BasePlaylist(data_parsed.get("playlist")
					.getAsJsonObject());
		}
		return _playlist;
	}

	/**
	 * Duration comes from the JSON data, not from _duration; a missing or unreadable value gives
	 * 0.
	 */
	public Long getDuration() {
		try {
			return data_parsed.get("duration").getAsLong();
		} catch (Exception ex) {
			return 0l;
		}
	}

	@Override
	public void init() {
		try {
			// Parses only when enableData is set and nothing has been parsed yet, so JSON built by
			// a constructor is not overwritten; a parse failure leaves data_parsed null.
			if (enableData && data_parsed == null) // parsing data to json
				data_parsed = gs.fromJson(_data,
				JsonElement.class).getAsJsonObject();
		} catch (Exception ex) {
		}
	}

	@Override
	public void getFromDB(Cursor cursor) {
		// Column indexes follow the CREATE TABLE order; the duration column at index 6 is not
		// read.
		this._id = cursor.getInt(0);
		this._video_id = cursor.getString(1);
		this._title = cursor.getString(2);
		this._data = cursor.getString(3);
		this._time = cursor.getLong(4);
		this._current_position = cursor.getLong(5);
		init();
	}

	@Override
	public ContentValues putToDB() {
		ContentValues values = new ContentValues();
		if (enableData) {
			// Adding under "playlist" replaces any earlier value in the JsonObject, so repeated
			// saves keep one copy.
			if (_playlist != null) {
				data_parsed.add("playlist", _playlist.getAsJson());
			}
			this._data = gs.toJson(this.data_parsed);
		}
		values.put("video_id", _video_id);
		values.put("title", _title);
		values.put("data", _data);
		values.put("time", _time);
		values.put("current_position", _current_position);
		return values;
	}

	public static void dbTableCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS '" + TABLE_NAME
				+ "' (id INTEGER PRIMARY KEY AUTOINCREMENT, video_id TEXT,"
				+ "title TEXT, data TEXT, time INTEGER,current_position INTEGER,duration INTEGER)");
		db.execSQL("CREATE INDEX " + TABLE_NAME + "_time ON " + TABLE_NAME
				+ "(time DESC)");
		// The unique index covers video_id, so at most one row exists per video.
		db.execSQL("CREATE UNIQUE INDEX " + TABLE_NAME + "_video_id ON "
				+ TABLE_NAME + "(video_id ASC);");

	}

	public static void dbTableUpgrade(SQLiteDatabase db, int oldVersion,
			int newVersion) {
		// Dropping the table also drops its indexes, so the plain CREATE INDEX statements in
		// dbTableCreate can run again; all history rows are lost.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		dbTableCreate(db);

	}

	@Override
	public boolean insertOrUpdate() {
		// Rows are matched by video_id, consistent with the unique index.
		return insertOrUpdate("video_id = ?", new String[] { this._video_id });
	}

}
