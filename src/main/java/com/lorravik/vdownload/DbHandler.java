/*
 * Opens the "TVTH" SQLite database at version 1 and hands table creation and upgrades to the
 * history, favorite and download-entry classes, in that order. Import and export pass the database
 * name to the base handler.
 */
package com.lorravik.vdownload;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.lorravik.downloader.DownloadEntry;
import com.lorravik.mx2video.BaseDbHandler;

public class DbHandler extends BaseDbHandler {
	private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "TVTH";
	public DbHandler(Context AContext){super(AContext, DATABASE_NAME, null, DATABASE_VERSION);}
	@Override
	public void onCreate(SQLiteDatabase db) {
		DbHistory.dbTableCreate(db);
		DbFavorite.dbTableCreate(db);
		DownloadEntry.dbTableCreate(db);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The history upgrade drops its table, so history rows are lost on a version change, while
		// favorites are kept.
		DbHistory.dbTableUpgrade(db, oldVersion, newVersion);
		DbFavorite.dbTableUpgrade(db, oldVersion, newVersion);
		DownloadEntry.dbTableUpgrade(db, oldVersion, newVersion);
	}
	
	@Override
	public boolean importFromFile(){
		return importFromFile(DATABASE_NAME);
	}
	
	@Override
	public boolean exportToFile(){
		return exportToFile(DATABASE_NAME);
	}

}
