/*
 * Creates the schema of emoticon.db at version 1: a category table keyed by an autoincrement _id,
 * with name, price, count, flag and order columns, and a sticker table that links sticker codes to
 * a category code, name and type. SQLiteOpenHelper calls onCreate only when the database file is
 * first created. onUpgrade is empty, so raising DB_VERSION leaves existing tables unchanged.
 */
package com.velvonia.app.mgf.chat.emoticon;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class EmoticonDbHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "emoticon.db";
    private static final int DB_VERSION = 1;
    
	private static final String TABLE_NAME_CATEGORY = "emoticon_category";    
	private static final String TABLE_NAME_EMOTICONS = "emoticon";
    
    

    /**
     * Column names must match the constants in EmoticonDb; an insert that leaves out a NOT NULL
     * column fails, and SQLiteDatabase.insert then returns -1.
     */
    private final static String DB_CREATE_EMOTICON_CATEGORY  =
         "CREATE  TABLE IF NOT EXISTS " + TABLE_NAME_CATEGORY  + " (_id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL" +
				 ", categoryCd TEXT NOT NULL" +
        		 ", categoryNm TEXT NOT NULL" +
        		  ", seqNumber INTEGER NOT NULL" +
        		  ", price INTEGER NOT NULL" +
        		  ", stickerCount INTEGER NOT NULL" +
        		  ", typeCd TEXT NOT NULL" +
        		  ", freeYn TEXT NOT NULL" +
        		  ", newYn TEXT NOT NULL" +
        		  ", date NUMERIC NOT NULL" +
        		  ", buyDtmLong NUMERIC" +
        		  ", stickerOrder INTEGER NOT NULL" +
        		  ", purchaseYn TEXT NOT NULL" +
        		  ", temp1 TEXT" +
        		  ", temp2 TEXT" +

				  ");" +
				 " CREATE INDEX idx_emoticon" + " ON " +
		                 TABLE_NAME_EMOTICONS + " (_id, date);";

    /**
     * stickerCd has no unique constraint, so one row per sticker code relies on EmoticonDb
     * checking for it before each insert.
     */
    private final static String DB_CREATE_EMOTICON =
            "CREATE  TABLE IF NOT EXISTS "+ TABLE_NAME_EMOTICONS +
                    " (_id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL"   +
           		   	", categoryCd TEXT NOT NULL" +
           		     ", categoryNm TEXT NOT NULL"    +
		                ", stickerCd TEXT NOT NULL"    +           
                       ", typeCd TEXT NOT NULL"    +
                    ");";

    public EmoticonDbHelper(Context pContext) {

        super(pContext, DB_NAME, null, DB_VERSION);
        
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    	
    	db.execSQL(DB_CREATE_EMOTICON_CATEGORY);
        db.execSQL(DB_CREATE_EMOTICON);
        
    }

    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        
    }
       

}
