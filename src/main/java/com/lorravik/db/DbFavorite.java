/*
 * Favorite series stored in the "favorite" table, keyed by a unique stub, with a chapter
 * (chapter_*) and a last chapter (chapter_last_*) per row. Static helpers add, remove and test
 * favorites and update the last-chapter columns. updateLastChapterAll reads every stored stub and
 * asks the JavaScript engine for current chapters. It writes back any newer ones and can post a
 * notification listing their titles.
 */
package com.lorravik.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lorravik.common.MxApp;
import com.lorravik.common.MxUtil;
import com.lorravik.common.ui.BaseApplication;
import com.lorravik.mx2video.BasePlaylist;
import com.lorravik.mx2video.DbEntry;
import com.lorravik.mx2video.R;
import com.lorravik.mx2video.VDOApp;
import com.lorravik.mxjs.MxWebView;

import java.util.HashMap;
import java.util.Map;

public class DbFavorite extends DbEntry {
	public static final String TABLE_NAME = "favorite";
	public String _stub, _title, _chapter_stub, _chapter_title,
			_chapter_last_stub, _chapter_last_title,_image;
	public int _chapter_id = 0,_chapter_last_id=0;
	public long _time_last_update = 0;
	static Gson gs = new Gson();

	public BasePlaylist _playlist;

	public DbFavorite() {
		super(TABLE_NAME);
	}

	public DbFavorite(String stub, String title,  String image) {
		super(TABLE_NAME);
		this._stub = stub;
		this._title = title;
		this._image = image;
		init();
	}
	public DbFavorite(String stub, String title,  String chapter_stub,String chapter_title,int chapter_id ,String image) {
		super(TABLE_NAME);
		this._stub = stub;
		this._title = title;
		this._chapter_stub=chapter_stub;
		this._chapter_title=chapter_title;
		this._chapter_id=chapter_id;
		this._image = image;
		init();
	}

	@Override
	public void getFromDB(Cursor cursor) {
		// Indexes 0 to 12 follow the column order of the CREATE TABLE statement, so a column
		// change needs matching changes here and in putToDB.
		this._id = cursor.getInt(0);
		this._stub = cursor.getString(1);
		this._title = cursor.getString(2);
		this._chapter_stub = cursor.getString(3);
		this._chapter_title = cursor.getString(4);
		this._chapter_id= cursor.getInt(5);
		this._chapter_last_stub = cursor.getString(6);
		this._chapter_last_title = cursor.getString(7);
		this._chapter_last_id= cursor.getInt(8);
		this._image = cursor.getString(9);
		this._time_last_update=cursor.getLong(10);
		this._time = cursor.getLong(11);
		this._data = cursor.getString(12);
		init();
	}

	@Override
	public ContentValues putToDB() {
		ContentValues values = new ContentValues();

		values.put("stub", _stub);
		values.put("title", _title);
		values.put("chapter_stub", _chapter_stub);
		values.put("chapter_title", _chapter_title);
		values.put("chapter_id", _chapter_id);
		values.put("chapter_last_stub", _chapter_last_stub);
		values.put("chapter_last_title", _chapter_last_title);
		values.put("chapter_last_id", _chapter_last_id);
		values.put("image", this._image);
		values.put("time_last_update", this._time_last_update);
		values.put("time", _time);
		values.put("data", _data);
		return values;
	}

	public static void dbTableCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS '"
				+ TABLE_NAME
				+ "' ( id INTEGER PRIMARY KEY AUTOINCREMENT, stub TEXT UNIQUE,title TEXT, chapter_stub TEXT, "
				+ "chapter_title TEXT,chapter_id INTEGER,chapter_last_stub TEXT, chapter_last_title TEXT, chapter_last_id INTEGER, image TEXT,  time_last_update INTEGER  , time INTEGER , data TEXT);");
		db.execSQL("CREATE INDEX " + TABLE_NAME + "_time ON " + TABLE_NAME
				+ "(time_last_update DESC)");
	}

	public static void dbTableUpgrade(SQLiteDatabase db, int oldVersion,
			int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		dbTableCreate(db);

	}

	@Override
	public boolean insertOrUpdate() {
		// Concatenating "" turns a null stub into the text "null" rather than passing null as an
		// argument.
		return insertOrUpdate("stub = ?", new String[] { this._stub + "" });
	}

	public static void addFavorite(String stub, String title, String chapter_stub, String chapter_title,int chapter_id,  String image) {
		// With chapter_id 0 the entry is written through insertOrUpdate without reading the stored
		// row first.
		if(chapter_id==0){
			DbFavorite d = new DbFavorite(stub, title,  chapter_stub, chapter_title,chapter_id,  image);
			d.insertOrUpdate();
			return;
		}
		DbFavorite d = (DbFavorite)DbFunc.get1(DbFavorite.class, "stub = ?", new String[]{stub});
		if(d==null){
			d = new DbFavorite(stub, title,  chapter_stub, chapter_title,chapter_id,image);
			d.insert();
		}else{
			d._title=title;
			// The chapter only moves forward: with 5 stored, a call with 3 changes only the title,
			// while a call with 7 replaces the chapter stub, title and id.
			if(d._chapter_id<chapter_id){
				d._chapter_stub=chapter_stub;
				d._chapter_title=chapter_title;
				d._chapter_id=chapter_id;
			}
			d.update();
		}
	}

	public static void removeFavorite(String stub) {
		DbFunc.delete(DbFavorite.class, "stub = ?", new String[] { stub });
	}
	public static boolean isFavorite(String stub) {
		// True when any row has the stub; the unique column keeps the count at 0 or 1.
		return (DbFunc.count(DbFavorite.class, "stub = ? ", new String[] { stub }) >= 1);
	}
	public static void updateLastChapter(String stub,String chapter_last_stub,String chapter_last_title,int chapter_last_id){
		// Only the three last-chapter columns are written, leaving the rest of the row untouched.
		ContentValues c = new ContentValues();
		c.put("chapter_last_id", chapter_last_id);
		c.put("chapter_last_title",chapter_last_title);
		c.put("chapter_last_stub", chapter_last_stub);
		DbFunc.update(DbFavorite.class, "stub = ?", new String[] { stub }, c);
	}
	static Map<String,Integer> favTmp;
	public static void updateLastChapterAll(){
		// favTmp is static and replaced on each call, so the callback reads the map from the most
		// recent call.
		favTmp= new HashMap<String,Integer>();
		SQLiteDatabase db = MxApp.db.getReadableDatabase();
		Cursor cursor = db.rawQuery(
				"SELECT chapter_last_id,stub FROM " + TABLE_NAME, null);
		String res="";
		if (cursor.moveToFirst()) {
			do {
				// Builds a comma list of stubs while remembering each one's chapter_last_id; rows
				// "a" and "b" give "a,b,".
				res+=cursor.getString(1)+",";
				favTmp.put(cursor.getString(1),cursor.getInt(0));
			} while (cursor.moveToNext());
		} 
		cursor.close();
		// An empty table returns here, before any wait on the JavaScript engine.
		if(res.length()==0)
			return;
		// Cuts the trailing comma, so "a,b," becomes "a,b"; the escaping that follows doubles
		// backslashes first so the ones inserted before quotes are not doubled again.
		res =res.substring(0,res.length()-1);
		// escape for use inside a single-quoted JS string literal
		res = res.replace("\\", "\\\\").replace("'", "\\'");
		
		// Blocks until the engine is ready or the wait gives up, because the script call needs the
		// loaded page.
		BaseApplication.app.waitJsReady();
		BaseApplication.app.jsRunCallbackId("api_favorite_update('" + res
				+ "',callback_id)", new MxWebView.MxJsInCallBack() {
			@Override
			public void callBack(JsonObject obj) {
				// The reply must hold data.chapters, an array of objects with serie_stub, id, stub
				// and title.
				JsonArray arr = obj.get("data").getAsJsonObject().get("chapters")
						.getAsJsonArray();
				String updateList="";
				for (int i = 0; i < arr.size(); i++) {
					JsonObject object = arr.get(i).getAsJsonObject();
					int id= favTmp.get(object.get("serie_stub").getAsString());
					int last_id = object.get("id").getAsInt();
					// A chapter counts as new only when its id is greater than the stored
					// chapter_last_id: with b stored at 0 and a reply id of 4, b's last-chapter
					// columns are set and its title is added to the list.
					if (last_id  > id) {

						updateLastChapter(
								object.get("serie_stub").getAsString(), object
										.get("stub").getAsString(), object.get(
										"title").getAsString(),last_id);
						updateList+=object.get("title").getAsString()+" ";
					}
				}
				// Titles are space-separated; the notification appears only if at least one
				// chapter was newer and the enableNotification preference is true, which is its
				// default.
				if (!updateList.equals("")
						&& VDOApp.prefs.getBoolean(
								"enableNotification", true)) {
					MxUtil.showNotification(R.drawable.ic_launcher,
							"New episode released!",updateList, VDOApp.context);
				}
			}
		});
	}
}
