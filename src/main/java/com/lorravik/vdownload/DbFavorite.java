/*
 * Maps rows of the "favorite" table to fields and back, and creates that table with a unique stub
 * column and an index on time_last_update. Rows are keyed by stub: insertOrUpdate, timeUpdate,
 * removeFavorite and isFavorite all match on "stub = ?". getFromDB reads columns by position, so
 * its indexes depend on the column order in dbTableCreate, and it calls init() once the fields are
 * filled.
 */
package com.lorravik.vdownload;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.lorravik.mx2video.BasePlaylist;
import com.lorravik.mx2video.DbEntry;

import java.util.Date;

public class DbFavorite extends DbEntry{
	public static final String TABLE_NAME = "favorite";
	
    public String _stub;
	public String _title;

	public String  _chapter_stub;
	public String  _chapter_title;
	public int _chapter_id = 0;
	
	public String  _chapter_last_stub;
	public String  _chapter_last_title;
	public int  _chapter_last_id = 0;
	

	public String  _image;
	public long  _time_last_update = 0;
	
	public BasePlaylist _playlist;


	static Gson gs = new Gson();

    public DbFavorite() {super(TABLE_NAME);}
    /**
     * Stores the URL as the stub, which is the key every lookup in this class uses.
     */
    public DbFavorite(String url, String title, String thumbnail) {
    	super(TABLE_NAME);

		_stub = url;
		_title = title;
		_image = thumbnail;
    	init();

	}

    
    @Override
	public void getFromDB(Cursor c) {
		// Indexes 0 to 12 follow the column order of the CREATE TABLE statement, so reorder both
		// together.
		_id = c.getInt(0);
		_stub = c.getString(1);
		_title = c.getString(2);
		_chapter_stub  = c.getString(3);
		_chapter_title  = c.getString(4);
		_chapter_id  = c.getInt(5);
		_chapter_last_stub = c.getString(6);
		_chapter_last_title = c.getString(7);
		_chapter_last_id = c.getInt(8);
		_image = c.getString(9);
		_time_last_update = c.getLong(10);
		_time = c.getLong(11);
		_data = c.getString(12);
		init();
	}
	
	@Override
	public ContentValues putToDB() {
		// The id column is left out, so the database assigns it on insert.
		ContentValues values = new ContentValues();
		values.put("stub", _stub);
		values.put("title", _title);
		values.put("chapter_stub", _chapter_stub);
		values.put("chapter_title", _chapter_title);
		values.put("chapter_id", _chapter_id);
		values.put("chapter_last_stub", _chapter_last_stub);
		values.put("chapter_last_title", _chapter_last_title);
		values.put("chapter_last_id", _chapter_last_id);
		values.put("image", _image);
		values.put("time_last_update", _time_last_update);
		values.put("time", _time);
		values.put("data", _data);
		return values;
	}
    public DbFavorite timeUpdate(){return timeUpdate(true);} 
    /**
     * Sets _time to the current time in milliseconds; with update false only the field changes,
     * otherwise all columns are written to the row whose stub matches.
     */
    public DbFavorite timeUpdate(boolean update){
		_time = new Date().getTime();
		if(update)
		DbFunc.update(DbFavorite.class, "stub = ?" , new String[]{_stub}, putToDB()); 
		return this;
	}
	public static  void dbTableCreate(SQLiteDatabase db){
		// The UNIQUE constraint on stub allows at most one row per URL.
		db.execSQL("CREATE TABLE IF NOT EXISTS '"+TABLE_NAME+"' ( id INTEGER PRIMARY KEY AUTOINCREMENT, stub TEXT UNIQUE,title TEXT, chapter_stub TEXT, chapter_title TEXT,chapter_id INTEGER,chapter_last_stub TEXT, chapter_last_title TEXT, chapter_last_id INTEGER, image TEXT,  time_last_update INTEGER  , time INTEGER , data TEXT);");
		db.execSQL("CREATE INDEX IF NOT EXISTS favorite_time ON favorite(time_last_update DESC)");
	};
	
	/**
	 * Only runs the IF NOT EXISTS statements, so an existing table keeps its rows and its current
	 * columns.
	 */
	public static  void dbTableUpgrade(SQLiteDatabase db,int oldVersion, int newVersion){
			dbTableCreate(db);
	}
	

	@Override
	public boolean insertOrUpdate(){
		return insertOrUpdate("stub = ?",new String[]{_stub+""});
	} 
	
	public static void addFavorite(String url, String title, String thumb) {
		new DbFavorite(url, title, thumb).insertOrUpdate();
	}
	
	public static void removeFavorite(String url) {
		DbFunc.delete(DbFavorite.class, "stub = ?", new String[]{url});
	}
	
	public static boolean isFavorite(String url) {
		// Any count of one or more counts as a favorite; the unique stub keeps it at zero or one.
		return DbFunc.count(DbFavorite.class, "stub = ? ", new String[]{url}) >= 1;
	}
	
}
