/*
 * Keeps one watch-history row per video in SQLite and copies database files to and from external
 * storage. A History packs title and thumbnail into a JSON string for the data column. addHistory
 * inserts or updates by video id, and getHistorys turns rows back into History objects, newest
 * first. The backup methods copy whole database files byte for byte.
 */
package com.lorravik.mx2video;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lorravik.common.MxApp;
import com.lorravik.common.MxDbHandler;
import com.lorravik.common.MxUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BaseDbHandler extends MxDbHandler
{
	/*
	 * In case Db structure changed increase the version and do migration
	 */
	private static final int DATABASE_VERSION = 1;

	// Database Name
	private static final String DATABASE_NAME = "MThaiVideo";

	/*
	 * Constructor, Handle basic passing call to super
	 */

	public BaseDbHandler(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public BaseDbHandler(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
	{
		super(context, name, factory, version);
	}
	/*
	 * When new database created! Handle create table here
	 */
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// History(Cursor) reads SELECT * results by position, so it depends on this column order:
		// id, video_id, data, time, current_position.
		db.execSQL("CREATE TABLE IF NOT EXISTS '"+History.TABLE_NAME+"' (id INTEGER PRIMARY KEY AUTOINCREMENT, video_id TEXT, data TEXT, time INTEGER,current_position INTEGER)");
		db.execSQL("CREATE INDEX history_time ON history(time DESC)");
		// At most one row per video_id; addHistory updates an existing row instead of inserting,
		// so it never hits this constraint.
		db.execSQL("CREATE UNIQUE INDEX history_video_id ON history(video_id ASC);");
	}
	/*
	 * Migration code , handle upgrading table
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Drop older table if existed
		db.execSQL("DROP TABLE IF EXISTS history");

		// Create tables again
		onCreate(db);
	}

	/**
	 * One history row; _data is the JSON text stored in the data column and data_parsed is its
	 * parsed object, read by getTitle and getThumbnail.
	 */
	public static class History
	{
		public static final String TABLE_NAME="history";
		
		public int _id;
		public long _time,_current_position;
		public String _video_id, _data;

		public History()
		{
		}
		
		static Gson gs=new Gson();
		public JsonObject data_parsed;
		
		
		/**
		 * Builds a new entry for saving: title and thumbnail are serialized into _data and _time
		 * is now in milliseconds, which puts the video first in getHistorys.
		 */
		public History(String video_id,String title,String thumbnail,long current_postion)
		{
			_video_id=video_id;
			data_parsed=new JsonObject();
			data_parsed.addProperty("title", title);
			data_parsed.addProperty("thumbnail", thumbnail);
			_data=gs.toJson(data_parsed);
			_time=new Date().getTime();
			_current_position=current_postion;
		}

		public History(int id, String video_id, String data,long time,long current_position)
		{
			_id=id;
			_video_id=video_id;
			_data=data;
			_time=time;
			_current_position=current_position;
			init();
		}
		
		/**
		 * The cursor must come from SELECT * on this table so that positions 0 to 4 match the
		 * columns made in onCreate.
		 */
		public History(Cursor crs)
		{
			this(crs.getInt(0), crs.getString(1), crs.getString(2),crs.getLong(3),crs.getLong(4));
		}
		
		/**
		 * A null or non-object _data makes this throw internally; the error is swallowed and
		 * data_parsed stays null, so getTitle and getThumbnail return "".
		 */
		public void init()
		{
			try
			{	
				data_parsed = gs.fromJson(_data, JsonElement.class).getAsJsonObject();
			}catch (Exception e) 
			{}
		}

		/**
		 * _id is left out, so an insert gets a new AUTOINCREMENT id and an update keeps the row's
		 * existing id.
		 */
		public ContentValues putToDB()
		{
			ContentValues values = new ContentValues();
			values.put("video_id", _video_id);
			values.put("data", _data);
			values.put("time", _time);
			values.put("current_position", _current_position);
			return values;
		}
		
		public String getTitle()
		{
			String r="";
			try 
			{
				r=data_parsed.get("title").getAsString();
			}catch (Exception e) {}
			return r;
		}
		
		public String getThumbnail()
		{
			String r="";
			try 
			{
				r=data_parsed.get("thumbnail").getAsString();
			}catch (Exception e) {}
			return r;
		}
	}
	
	/**
	 * Entries with a null video id are ignored. For example, saving video "v1" twice leaves one
	 * row, with time and position from the second save.
	 */
	public void addHistory(History history)
	{
		if (history._video_id!=null)
		{
			String countQuery = "SELECT  * FROM "+History.TABLE_NAME+" WHERE video_id = ?";
			SQLiteDatabase db = this.getWritableDatabase(); 
			Cursor cursor = db.rawQuery(countQuery, new String[] {history._video_id});
			int cnt = cursor.getCount();
			cursor.close();
			ContentValues values=history.putToDB();
			if (cnt==0)
			{
				db.insert(History.TABLE_NAME, null, values);
			}else
			{
				db.update(History.TABLE_NAME, values, "video_id = ? ", new String[] {history._video_id});
			}
			db.close();
		}
	}
	 
	/**
	 * Returns at most limit rows, newest time first; if the query throws, an empty list comes
	 * back.
	 */
	public List<History> getHistorys(int limit)
	{
		List<History> returnList = new ArrayList<History>();
		String selectQuery = "SELECT  * FROM "+History.TABLE_NAME+" ORDER BY time DESC LIMIT "+limit;
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor c;
		try
		{
			c=db.rawQuery(selectQuery, null);
		}catch (Exception e) 
		{
			return returnList;
		}

		// looping through all rows and adding to list
		if (c.moveToFirst())
		{
			do
			{
				History entry = new History(c); 
				returnList.add(entry);
			} while (c.moveToNext());
		}
		c.close();

		return returnList;
	}
	
	public void deleteAllHistory() 
	{
		SQLiteDatabase db = getWritableDatabase();
		db.delete(History.TABLE_NAME, "", null);
		db.close();
	}

	/**
	 * where and args go straight to SQLiteDatabase.delete, so a null where removes every row.
	 */
	public void deleteHistory(String where, String[] args) 
	{
		SQLiteDatabase db = getWritableDatabase();
		db.delete(History.TABLE_NAME, where, args);
		db.close();
	}
	
	
	
	
	// ******************************** Backup ************************************
	public boolean importFromFile()
	{
		// Both no-argument forms act on the database named by MxApp.db.
		return importFromFile(MxApp.db.getDatabaseName());
	}
	
	public boolean exportToFile()
	{
		return exportToFile(MxApp.db.getDatabaseName());
	}
	
	/**
	 * Stops at the first name that fails; files already copied for earlier names stay copied.
	 */
	public boolean importFromFile(String[] arr)
	{
		for (int i=0;i<arr.length;i++)
		{
			if (!importFromFile(arr[i])) return false;
		}
		return true;
	}
	
	/**
	 * Copies the backup file from external storage over the app's database file. Returns false
	 * without copying when storage is not writable or the database file is absent, and after
	 * logging any exception.
	 */
	public boolean importFromFile(String name)
	{
		try {
            File sd = Environment.getExternalStorageDirectory();

            if (sd.canWrite()) {
                // Backup name is the PACKAGE_NAME string, a dot, the first seven characters of
                // MxUtil.md5(name) and ".db"; exportToFile builds the same name, so the two
                // methods pair up per database.
                String backupDBPath = MxApp.getS("PACKAGE_NAME") + "." + MxUtil.md5(name).substring(0, 7) + ".db";
                File currentDB = MxApp.context.getDatabasePath(name);
                File backupDB = new File(sd, backupDBPath);


                if (currentDB.exists()) {
					@SuppressWarnings("resource")
					FileChannel src = new FileInputStream(backupDB).getChannel();
					@SuppressWarnings("resource")
					FileChannel dst = new FileOutputStream(currentDB).getChannel();
					try {
						dst.transferFrom(src, 0, src.size());
					} finally {
						src.close();
						dst.close();
					}
					return true;
				}
			}
		} catch (Exception e) {
			Log.d("MxLog", e.toString());
		}
		return false;
	}
	
	public boolean exportToFile(String[] arr)
	{
		for (int i=0;i<arr.length;i++)
		{
			if (!exportToFile(arr[i])) return false;
		}
		return true;
	}
	
	/**
	 * Copies the database file out to the backup name, with the same return rules as
	 * importFromFile(String).
	 */
	public boolean exportToFile(String name)
	{
		try {
			File sd = Environment.getExternalStorageDirectory();
	
			if (sd.canWrite()) 
			{
				String backupDBPath = MxApp.getS("PACKAGE_NAME")+"."+MxUtil.md5(name).substring(0, 7)+".db";
				File currentDB = MxApp.context.getDatabasePath(name);
				File backupDB = new File(sd, backupDBPath);
	
	
				if (currentDB.exists()) 
				{
					@SuppressWarnings("resource")
					FileChannel src = new FileInputStream(currentDB).getChannel();
					@SuppressWarnings("resource")
					FileChannel dst = new FileOutputStream(backupDB).getChannel();
					try {
						dst.transferFrom(src, 0, src.size());
					} finally {
						src.close();
						dst.close();
					}
					return true;
				}
			}
		} catch (Exception e) {
			Log.d("MxLog", e.toString());
		}
		return false;
	}
	

}
