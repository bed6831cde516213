/*
 * Keeps a single shared handle on the SQLite file built by EmoticonDbHelper and reads and writes
 * two tables: emoticon categories and the stickers in them. initializeInstance must run before
 * getInstance, and openDatabase must run before any query, because every method goes through the
 * mDb it sets; closeDatabase closes that handle once each open call has been matched. Writes
 * upsert: they look a row up by its code, then update it or insert a new one, and list writes run
 * in one transaction. Reads turn cursor rows into EmoticonCategory or Emoticon objects by column
 * name.
 */
package com.velvonia.app.mgf.chat.emoticon;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velvonia.app.mgf.data.Emoticon;
import com.velvonia.app.mgf.data.EmoticonCategory;
import com.google.api.client.util.Lists;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class EmoticonDb {
	
	/**
	 * Column names used in both tables; they must match the names created by EmoticonDbHelper, or
	 * the ContentValues writes and getColumnIndex lookups will miss.
	 */
	public static final String COL_ID =  "_id";
	
	public static final String COL_CATEGORY_ID =  "categoryCd";
	public static final String COL_CATEGORY_NAME =  "categoryNm";
	public static final String COL_SEQ =  "seqNumber";
	public static final String COL_PRICE =  "price";
	public static final String COL_COUNT =  "stickerCount";
	public static final String COL_TYPE =  "typeCd";
	public static final String COL_NEW_YN =  "newYn";
	public static final String COL_FREE_YN =  "freeYn";
	public static final String COL_PURCHASEYN =  "purchaseYn";
	public static final String COL_DATE =  "date";
	public static final String COL_BUYDTM =  "buyDtmLong";
	public static final String COL_ORDER =  "stickerOrder";
	public static final String COL_TEMP_1 =  "temp1";
	public static final String COL_TEMP_2 =  "temp2";
	
	public static final String COL_STICKER_CD =  "stickerCd";
	
    private static final String DB_NAME = "emoticon.db";
    
	private static final String TABLE_NAME_CATEGORY = "emoticon_category"; //카테고리 정보
	private static final String TABLE_NAME_EMOTICONS = "emoticon";        //이모티콘 정보
	
	/**
	 * Number of openDatabase calls not yet matched by closeDatabase; the database is opened when
	 * it goes from 0 to 1 and closed when it goes from 1 to 0.
	 */
	private AtomicInteger mOpenCounter = new AtomicInteger();
    private SQLiteDatabase mDb;
    
    /**
     * Set only by the first initializeInstance call and used by openDatabase to get the writable
     * database.
     */
    private static  EmoticonDbHelper mHelper;
    
	private static EmoticonDb instance;
	   
    private Context mContext ;
    
    private EmoticonDb(Context pContext) {
    	
        // Writes and existence checks lock on the DB_NAME string constant, so they run one at a
        // time; exist can take that lock again inside insertOrUpdate because Java monitors are
        // reentrant.
        synchronized( DB_NAME ){
            this.mContext = pContext;
        }
    }
    
  //싱글톤 생성
	public static synchronized void initializeInstance(EmoticonDbHelper pHelper, Context pContext) {
		// Later calls do nothing, so the first helper and context passed stay in use for the life
		// of the process.
		if (instance == null) {
			instance = new EmoticonDb(pContext);
			mHelper = pHelper;
		}
	}

    
    public static synchronized EmoticonDb getInstance() {
		// Fails fast with IllegalStateException until initializeInstance has run.
		if (instance == null) {
			 throw new IllegalStateException(EmoticonDb.class.getSimpleName() +
			            " is not initialized, call initializeInstance(..) method first.");
		}
		return instance;
	}

	/*
	 *  get active database
	 */
    public synchronized SQLiteDatabase openDatabase() {

        // Example: the first call raises the count to 1 and opens mDb; a second call raises it to
        // 2 and returns the same mDb without opening again.
        if( mOpenCounter.incrementAndGet() == 1 ){
            // Opening new database
        	
        	try{
        		
				mDb = mHelper.getWritableDatabase();			
			} catch (Exception e) {
				
				// A failure on the first try is retried once; if the second try throws too, the
				// exception goes to the caller.
				mDb = mHelper.getWritableDatabase();
			}
        	
        }
        return mDb;
    }
    
    /*
     * 	close active database
     */
    public synchronized void closeDatabase() {

        // Example: with two opens, the first close drops the count to 1 and leaves mDb open; the
        // second drops it to 0 and closes it.
        if( mOpenCounter.decrementAndGet() == 0 ){
            // Closing database
            mDb.close();
        }
    }
    
    public  Cursor rawQuery(String whereClause, String [] whereArgs) {

    	// The first argument is run as the whole SQL statement, with the array bound to its ?
    	// placeholders.
    	return mDb.rawQuery(whereClause, whereArgs);
	}
    
    public boolean exist(String categoryId) {
    	
    	synchronized( DB_NAME ){
    		// The code is bound as a ? argument through String.valueOf, so a null id becomes the
    		// text "null" and matches only a row stored with that text.
    		Cursor mCursor = mDb.query(TABLE_NAME_CATEGORY, new String[] {COL_CATEGORY_ID}, COL_CATEGORY_ID  + "=?", new String[] { String.valueOf( categoryId )}, null, null, null);
    		if(mCursor != null) {
    			try {
    				// True when at least one category row has this code; a null cursor counts as
    				// not found.
    				return mCursor.getCount() != 0 ? true : false ;
    			} finally {
    				mCursor.close();
    			}
    		} else {
    			return false;
    		}		
    	}
	}
    
    public boolean existEmoticon(String emoticonId) {
    	
    	synchronized( DB_NAME ){
    		Cursor mCursor = mDb.query(TABLE_NAME_EMOTICONS, new String[] {COL_STICKER_CD}, COL_STICKER_CD  + "=?", new String[] { String.valueOf( emoticonId )}, null, null, null);
    		if(mCursor != null) {
    			try {
    				return mCursor.getCount() != 0 ? true : false ;
    			} finally {
    				mCursor.close();
    			}
    		} else {
    			return false;
    		}		
    	}
	}
    
    /*
     *    EmoticonCategorys
     */
    
    public void insertOrUpdate(EmoticonCategory pEmoticonCategory ){
    	
    	synchronized( DB_NAME ){
    		ContentValues mContentValues = new ContentValues();
    		
    		mContentValues.put(COL_CATEGORY_ID, pEmoticonCategory.categoryCd);
    		mContentValues.put(COL_CATEGORY_NAME, pEmoticonCategory.categoryNm);
    		mContentValues.put(COL_SEQ, pEmoticonCategory.seqNo);
    		mContentValues.put(COL_PRICE, pEmoticonCategory.price);
    		mContentValues.put(COL_COUNT, pEmoticonCategory.stickerCnt);
    		mContentValues.put(COL_TYPE, pEmoticonCategory.typeCd);
    		mContentValues.put(COL_FREE_YN, pEmoticonCategory.freeYn);
    		mContentValues.put(COL_NEW_YN, pEmoticonCategory.newYn);
        	mContentValues.put(COL_DATE, pEmoticonCategory.writeDtmLong);
        	mContentValues.put(COL_PURCHASEYN, pEmoticonCategory.purchaseYn);
        	mContentValues.put(COL_BUYDTM, pEmoticonCategory.buyDtmLong);
        	mContentValues.put(COL_ORDER, pEmoticonCategory.stickerOrder);
        	
        	mContentValues.put(COL_TEMP_1, pEmoticonCategory.temp1);
        	mContentValues.put(COL_TEMP_2, pEmoticonCategory.temp2);
    		
    		// Upserts by category code, replacing every column, including stickerOrder, with the
    		// object's values.
    		if( exist( pEmoticonCategory.categoryCd ) ) {
        		mDb.update(TABLE_NAME_CATEGORY, mContentValues, COL_CATEGORY_ID + "=?", new String[] { String.valueOf( pEmoticonCategory.categoryCd )});
        	} else {
        		mDb.insert(TABLE_NAME_CATEGORY, null, mContentValues);
        	}
    	}
    	
    }
    
    public void updatePurchaseInfo(String pCategoryCode){
    	
    	synchronized( DB_NAME ){
    		ContentValues mContentValues = new ContentValues();
    		
    		mContentValues.put(COL_PURCHASEYN, "Y");
    		
    		// Only purchaseYn is set to "Y"; if no row has the code, nothing changes.
    		mDb.update(TABLE_NAME_CATEGORY, mContentValues, COL_CATEGORY_ID + "=?", new String[] { String.valueOf( pCategoryCode )});
    	}
    	
    }
    
    public void insertOrUpdateList(List<EmoticonCategory> pList ){
    	
    	synchronized( DB_NAME ){
    		// Order values are assigned here, and each item's own stickerOrder is not used: mOrder
    		// += 10 runs before the put, so the items get 110, 120, 130 and so on, and the ORDER
    		// BY stickerOrder reads keep the list's order.
    		int mOrder = 100;
    		// If any row throws, setTransactionSuccessful is skipped and endTransaction rolls back
    		// every row of the list.
    		mDb.beginTransaction();
    		try {
    		
    		for(EmoticonCategory mItem : pList){
    			
    			ContentValues mContentValues = new ContentValues();
    			
    			mContentValues.put(COL_CATEGORY_ID, mItem.categoryCd);
        		mContentValues.put(COL_CATEGORY_NAME, mItem.categoryNm);
        		mContentValues.put(COL_SEQ, mItem.seqNo);
        		mContentValues.put(COL_PRICE, mItem.price);
        		mContentValues.put(COL_COUNT, mItem.stickerCnt);
        		mContentValues.put(COL_TYPE, mItem.typeCd);
        		mContentValues.put(COL_FREE_YN, mItem.freeYn);
        		mContentValues.put(COL_NEW_YN, mItem.newYn);
            	mContentValues.put(COL_DATE, mItem.writeDtmLong);
            	mContentValues.put(COL_PURCHASEYN, mItem.purchaseYn);
            	mContentValues.put(COL_BUYDTM, mItem.buyDtmLong);
            	mContentValues.put(COL_ORDER, mOrder += 10);
            	
            	mContentValues.put(COL_TEMP_1, mItem.temp1);
            	mContentValues.put(COL_TEMP_2, mItem.temp2);
        		
        		// exist runs on the same connection inside the open transaction, so it sees rows
        		// inserted earlier in this loop; a code that appears twice in the list updates the
        		// first row instead of adding a second one.
        		if( exist( mItem.categoryCd ) ) {
            		mDb.update(TABLE_NAME_CATEGORY, mContentValues, COL_CATEGORY_ID + "=?", new String[] { String.valueOf( mItem.categoryCd )});
            	} else {
            		mDb.insert(TABLE_NAME_CATEGORY, null, mContentValues);
            	}
    			
    		}
    		mDb.setTransactionSuccessful();
    		} finally {
        	mDb.endTransaction();
    		}
    	}
    	
    }
    
    /*
     *    Emoticons
     */
    
    public void insertOrUpdateEmoticon(List<Emoticon> pEmoticons, String categoryNm, String categoryID, String type ){
    	
    	// Every sticker is stored under the category code, name and type passed as arguments, not
    	// under the values carried by the items.
    	synchronized( DB_NAME ){
    		mDb.beginTransaction();
    		try {
    		
	    	for(Emoticon item : pEmoticons ){
	    		ContentValues mContentValues = new ContentValues();
	    		
	    		mContentValues.put(COL_CATEGORY_ID, categoryID);
	    		mContentValues.put(COL_CATEGORY_NAME, categoryNm);
	    		mContentValues.put(COL_TYPE, type);
	    		mContentValues.put(COL_STICKER_CD, item.stickerCd);
	    		
	    		// Upserts by sticker code, so a code already stored under another category is
	    		// moved to this one.
	    		if( existEmoticon( item.stickerCd ) ){
	    			mDb.update(TABLE_NAME_EMOTICONS, mContentValues, COL_STICKER_CD + "=?", new String[] { String.valueOf( item.stickerCd )});
	    		}else {
	    			mDb.insert(TABLE_NAME_EMOTICONS, null, mContentValues);
	    		}    		    		
	    		
	    	}
		    mDb.setTransactionSuccessful();
    		} finally {
		    mDb.endTransaction();
    		}
    	}
    	
    }
    
    /**
     * Unlike the other overload, each sticker keeps its own categoryCd, categoryNm and typeCd.
     */
    public void insertOrUpdateEmoticon(List<Emoticon> pEmoticons ){
    	
    	synchronized( DB_NAME ){
    		mDb.beginTransaction();
    		try {
    		
	    	for(Emoticon item : pEmoticons ){
	    		ContentValues mContentValues = new ContentValues();
	    		
	    		mContentValues.put(COL_CATEGORY_ID, item.categoryCd);
	    		mContentValues.put(COL_CATEGORY_NAME, item.categoryNm);
	    		mContentValues.put(COL_TYPE, item.typeCd);
	    		mContentValues.put(COL_STICKER_CD, item.stickerCd);
	    		
	    		if( existEmoticon( item.stickerCd ) ){
	    			mDb.update(TABLE_NAME_EMOTICONS, mContentValues, COL_STICKER_CD + "=?", new String[] { String.valueOf( item.stickerCd )});
	    		}else {
	    			mDb.insert(TABLE_NAME_EMOTICONS, null, mContentValues);
	    		}    		    		
	    		
	    	}
		    mDb.setTransactionSuccessful();
    		} finally {
		    mDb.endTransaction();
    		}
    	}
    	
    }
    
    public void deleteCategory( String categoryId) {
    	
		// Only the category table is touched; sticker rows with that category code stay in the
		// emoticon table.
		mDb.delete(TABLE_NAME_CATEGORY, COL_CATEGORY_ID + "=?", new String[] {String.valueOf( categoryId)});
			
	}
    
    public void deleteAllCategory( ) {
    	
		// A null where clause deletes every category row.
		mDb.delete(TABLE_NAME_CATEGORY, null, null);
			
	}

	/**
	 * The cursor must already be on a row; columns are found by name, so any SELECT * over the
	 * category table can be mapped.
	 */
	private EmoticonCategory getEmoticonCategoryFromCursor(Cursor cursor) {
    	EmoticonCategory mEmoticonsCategory = new EmoticonCategory();
    	
    	mEmoticonsCategory.id = cursor.getLong(cursor.getColumnIndex(COL_ID));
    	mEmoticonsCategory.categoryCd = cursor.getString(cursor.getColumnIndex(COL_CATEGORY_ID));
    	mEmoticonsCategory.categoryNm = cursor.getString(cursor.getColumnIndex(COL_CATEGORY_NAME));
    	mEmoticonsCategory.seqNo = cursor.getInt(cursor.getColumnIndex(COL_SEQ));
    	mEmoticonsCategory.price = cursor.getInt(cursor.getColumnIndex(COL_PRICE));
    	mEmoticonsCategory.stickerCnt = cursor.getInt(cursor.getColumnIndex(COL_COUNT));
    	mEmoticonsCategory.typeCd = cursor.getString(cursor.getColumnIndex(COL_TYPE));
    	mEmoticonsCategory.freeYn = cursor.getString(cursor.getColumnIndex(COL_FREE_YN));
    	mEmoticonsCategory.newYn = cursor.getString(cursor.getColumnIndex(COL_NEW_YN));
    	mEmoticonsCategory.writeDtmLong = cursor.getLong(cursor.getColumnIndex(COL_DATE));
    	mEmoticonsCategory.buyDtmLong = cursor.getLong(cursor.getColumnIndex(COL_BUYDTM));
    	mEmoticonsCategory.purchaseYn = cursor.getString(cursor.getColumnIndex(COL_PURCHASEYN));
    	mEmoticonsCategory.stickerOrder = cursor.getInt(cursor.getColumnIndex(COL_ORDER));
    	mEmoticonsCategory.temp1 = cursor.getString(cursor.getColumnIndex(COL_TEMP_1));
    	mEmoticonsCategory.temp2 = cursor.getString(cursor.getColumnIndex(COL_TEMP_2));
    	
    	return mEmoticonsCategory;
    }
    
    public List<Emoticon> getEmoticonListForCategory(String pCategoryName){

    	// Matches stickers by category name, not by category code.
    	Cursor cursor = mDb.rawQuery( "SELECT * FROM "+ TABLE_NAME_EMOTICONS + " WHERE " + COL_CATEGORY_NAME +" = ? ", new String[]{pCategoryName} );
    	List<Emoticon> resultList = Lists.newArrayList();
		if( cursor != null ) {
			while( cursor.moveToNext() ) {
				resultList.add( getEmoticonFromCursor(cursor) );
			}
			cursor.close();
		}
		return resultList;
    }
    public List<Emoticon> getEmoticonList(){

    	Cursor cursor = mDb.rawQuery( "SELECT * FROM "+ TABLE_NAME_EMOTICONS , null );
    	List<Emoticon> resultList = Lists.newArrayList();
		if( cursor != null ) {
			while( cursor.moveToNext() ) {
				resultList.add( getEmoticonFromCursor(cursor) );
			}
			cursor.close();
		}
		return resultList;
    }
    
    private Emoticon getEmoticonFromCursor(Cursor cursor) {
    	Emoticon mEmoticon = new Emoticon();
    	
    	mEmoticon.index = cursor.getLong(cursor.getColumnIndex(COL_ID));
    	mEmoticon.category = cursor.getString(cursor.getColumnIndex(COL_CATEGORY_NAME));
    	mEmoticon.stickerCd = cursor.getString(cursor.getColumnIndex(COL_STICKER_CD));
    	mEmoticon.categoryCd = cursor.getString(cursor.getColumnIndex(COL_CATEGORY_ID));
    	mEmoticon.typeCd = cursor.getString(cursor.getColumnIndex(COL_TYPE));
    	
    	return mEmoticon;    	
    }
    
    public List<EmoticonCategory> getCategoryEmoticon() {
    	// Returns only categories whose typeCd is "EMO", in ascending stickerOrder.
    	Cursor mCursor = mDb.rawQuery("SELECT * FROM "+ TABLE_NAME_CATEGORY + " WHERE " + COL_TYPE + " =? ORDER BY " + COL_ORDER + " ASC", new String[] {"EMO"} );
    	List<EmoticonCategory> resultList = Lists.newArrayList();
    	
    	if( mCursor != null ) {
    		while( mCursor.moveToNext() ) {
    			resultList.add( getEmoticonCategoryFromCursor( mCursor ) );
    		}
    		mCursor.close();    		
    	}
    	
		return resultList;
    	
    }       
    
    
    /**
     * Returns 0 when the cursor is null or has no row; otherwise it returns the row count of the
     * sticker table, boxed, so the result is never null.
     */
    public Integer getStickerCount( ) {
    	Cursor mCursor = mDb.rawQuery("SELECT  count(*) as cnt" + " FROM "+ TABLE_NAME_EMOTICONS, null );
    	
    	int mCount = 0;
    	
    	if( mCursor != null && mCursor.moveToFirst()) {
    		mCount = mCursor.getInt(mCursor.getColumnIndex("cnt"));
    		
    		mCursor.close();
    	}
		return mCount;
    }
    
    public List<EmoticonCategory> getCategoryAll() {
    	Cursor mCursor = mDb.rawQuery("SELECT * FROM "+ TABLE_NAME_CATEGORY + " ORDER BY " + COL_ORDER + " ASC", null );
    	List<EmoticonCategory> resultList = Lists.newArrayList();
    	
    	if( mCursor != null ) {
    		while( mCursor.moveToNext() ) {
    			resultList.add( getEmoticonCategoryFromCursor( mCursor ) );
    		}
    		mCursor.close();    		
    	}
    	
		return resultList;
    	
    }
    
    public List<EmoticonCategory> getEnableCategories() {
    	// A category is enabled when freeYn or purchaseYn is "Y"; there is no ORDER BY, so SQLite
    	// decides the row order.
    	Cursor mCursor = mDb.rawQuery("SELECT * FROM "+ TABLE_NAME_CATEGORY + " WHERE " + COL_FREE_YN + " =? OR " + COL_PURCHASEYN + " =? ", new String[] {"Y", "Y"} );
    	List<EmoticonCategory> resultList = Lists.newArrayList();
    	
    	if( mCursor != null ) {
    		while( mCursor.moveToNext() ) {
    			resultList.add( getEmoticonCategoryFromCursor( mCursor ) );
    		}
    		mCursor.close();    		
    	}
    	
		return resultList;
    	
    }
    
    /**
     * Returns the first row whose name matches, or null; a failure while closing the cursor is
     * printed and swallowed.
     */
    public EmoticonCategory getCategoryForName(String name) {
    	Cursor mCursor = mDb.rawQuery("SELECT * FROM "+ TABLE_NAME_CATEGORY + " WHERE "+ COL_CATEGORY_NAME + "=?", new String[] { name } );
    	
    	try {
    		if(mCursor.moveToFirst() == false) {
    			return null;
    		}
    		return getEmoticonCategoryFromCursor(mCursor);
    		
    	} finally {
    		try {
    			mCursor.close();
    		} catch(Exception e) {
    			e.printStackTrace();
    		}
    	}
    }
    
    /**
     * Returns the first sticker with this code, or null when none is stored.
     */
    public Emoticon getEmoticon(String emoticonId) {
    	Cursor mCursor = mDb.rawQuery("SELECT * FROM "+ TABLE_NAME_EMOTICONS + " WHERE "+ COL_STICKER_CD + "=?", new String[] { emoticonId } );
    	
    	try {
    		if(mCursor.moveToFirst() == false) {
    			return null;
    		}
    		return getEmoticonFromCursor(mCursor);
    		
    	} finally {
    		try {
    			mCursor.close();
    		} catch(Exception e) {
    			e.printStackTrace();
    		}
    	}
    }
    
    public EmoticonCategory getCategoryForId(Long categoryId) {
    	// Looks the category up by its row _id, not by categoryCd.
    	Cursor mCursor = mDb.rawQuery("SELECT * FROM "+ TABLE_NAME_CATEGORY + " WHERE "+ COL_ID + "=?", new String[] { String.valueOf(categoryId) } );
    	
    	try {
    		if(mCursor.moveToFirst() == false) {
    			return null;
    		}
    		return getEmoticonCategoryFromCursor(mCursor);
    		
    	} finally {
    		try {
    			mCursor.close();
    		} catch(Exception e) {
    			e.printStackTrace();
    		}
    	}
    }

	
}
