/*
 * Stores playback history in the "history" table, one row per video_id through a unique index.
 * Title, url, thumbnail, type, code and an optional playlist live in the JSON object data_parsed,
 * which is serialized into the data column. init parses data back into data_parsed when enableData
 * is set and nothing is parsed yet. putToDB serializes it again, including the playlist.
 */
package com.lorravik.vdownload;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lorravik.mx2video.DbEntry;

import java.util.Date;

public class DbHistory extends DbEntry{
	public static String TABLE_NAME = "history";
	
	

	public String _video_id;
	public String _title;
	public long _current_position;
	public long _duration;
	public String _data;
	public Playlist _playlist;

	static Gson gs = new Gson();
	

    public DbHistory() {super(TABLE_NAME);}
	public DbHistory(String type,
					 String video_code,
					 String video_title,
					 String video_id,
					 String thumbnail) {
		super(TABLE_NAME);
		// A null thumbnail is not accepted, because equals is called on it; an empty one is
		// replaced by VDApp.f.getFavion(video_id).
		if(thumbnail.equals(""))
			thumbnail = VDApp.f.getFavion(video_id);
		
		_video_id = video_id;
		data_parsed = new JsonObject();
		data_parsed.addProperty("title", video_title);
		data_parsed.addProperty("url", video_id);
		data_parsed.addProperty("thumbnail", thumbnail);
		
		data_parsed.addProperty("type", type);
		data_parsed.addProperty("code", video_code);
		
		
		_data = gs.toJson(data_parsed);
		// Construction time in milliseconds; the time index orders rows newest first.
		_time = new Date().getTime();
		_current_position = 0;
		_duration = 0;
		_title =  video_title;
		
		init();
	}

	public Playlist getPlaylist(){
		// Builds a new Playlist on every call when the JSON has a "playlist" key; otherwise
		// returns whatever _playlist already holds, which may be null.
		if(data_parsed.get("playlist")  != null)
			_playlist =  new Playlist(data_parsed.get("playlist").getAsJsonObject());

		
		return _playlist;
	}
	
	public Long getDuration(){
		Long dur;
		// A missing key makes get return null, and the resulting exception is caught, so the
		// result is 0 rather than null.
		try{
			dur = data_parsed.get("duration").getAsLong();
		}catch(Exception e){
			dur = 0L;
		}
		return dur;
	}
	

	
	@Override
	public void init() {
		try{
			// Parse errors are swallowed and leave data_parsed null.
			if(enableData && data_parsed == null)
				data_parsed = gs.fromJson(_data,JsonElement.class).getAsJsonObject();
		}catch(Exception e){};
	}

	@Override
	public void getFromDB(Cursor c) {
		_id = c.getInt(0);
		_video_id = c.getString(1);
		
		_title = c.getString(2);
		_data = c.getString(3);
		_time = c.getLong(4);
		_current_position = c.getLong(5);
		init();
	}

	@Override
	public ContentValues putToDB() {
		ContentValues values = new ContentValues();
		// Rebuilding _data from data_parsed is what makes changes to data_parsed persist; without
		// enableData the stored _data string is written as it is.
		if (enableData) {
			if(_playlist!= null) 
				data_parsed.add("playlist", _playlist.getAsJson());
			_data = gs.toJson(data_parsed);
		}
		values.put("video_id", _video_id);
		values.put("title", _title);
		values.put("data", _data);
		values.put("time", _time);
		values.put("current_position", _current_position);
		return values;
	}

	public static  void dbTableCreate(SQLiteDatabase db){

		db.execSQL("CREATE TABLE IF NOT EXISTS '"+TABLE_NAME+"' (id INTEGER PRIMARY KEY AUTOINCREMENT, video_id TEXT,title TEXT, data TEXT, time INTEGER,current_position INTEGER,duration INTEGER)");
		db.execSQL("CREATE INDEX IF NOT EXISTS "+TABLE_NAME+"_time ON "+TABLE_NAME+"(time DESC)");
		db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS "+TABLE_NAME+"_video_id ON "+TABLE_NAME+"(video_id ASC);");
		
	};
	
	public static  void dbTableUpgrade(SQLiteDatabase db,int oldVersion, int newVersion){
			// Dropping the table discards all history before it is created again.
			db.execSQL("DROP TABLE IF EXISTS "+TABLE_NAME);
			dbTableCreate(db);
		
	}

	@Override
	public boolean insertOrUpdate(){
		return insertOrUpdate("video_id = ?",new String[]{_video_id});
	} 
	
}
