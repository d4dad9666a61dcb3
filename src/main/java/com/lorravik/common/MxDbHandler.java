/*
 * Abstract base for the app's SQLite helper: a concrete subclass supplies table creation and
 * upgrade, and MxApp.setSingleton publishes it for DbEntry.
 */
package com.lorravik.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database helper. The app's own handler creates its tables and publishes itself
 * through MxApp.setSingleton, where every DbEntry finds it.
 */
public abstract class MxDbHandler extends SQLiteOpenHelper {

	public MxDbHandler(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}
}
