/*
 * Creates the SQLite schema for locally stored module names, light names, scene entries and device
 * links. SQLiteOpenHelper calls onCreate only when the database file is first created, so these
 * five tables are built once.
 */
package com.draletro;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MyDBOpenHelper extends SQLiteOpenHelper {
	public MyDBOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Module and Light rows are looked up by ModuleID, and by light number, together with the
		// Device serial, so one module ID can carry different names per device.
		db.execSQL("create table Module(_id Integer primary key autoincrement,ModuleID integer,Name varchar(50),Device varchar(30))");  

		db.execSQL("create table Light(_id Integer primary key autoincrement,ModuleID integer,Light integer,Name varchar(50),Device varchar(30))"); 

		db.execSQL("create table CJ(_id Integer primary key autoincrement,CJ integer,Name varchar(50),Device varchar(30))");
		
		db.execSQL("create table CJDo(_id Integer primary key autoincrement,CJ integer,ModuleID integer,Light integer,Do varchar(20),Device varchar(30))"); 
		
		db.execSQL("create table DeviceLink(_id Integer primary key autoincrement,Def integer,Device varchar(30),Memo varchar(30),Type varchar(30)) ");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
