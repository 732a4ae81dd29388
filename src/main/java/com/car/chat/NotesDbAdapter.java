/*
 * Stores chat messages, users and cars in three tables of one SQLite database. open() must run
 * before any other method, because every query goes through mDb, which only open() assigns;
 * close() closes the helper. Messages are deduplicated by owner, creation time, side and text
 * before insert. Users are keyed by a caller-supplied id, and several user methods stamp the
 * current time, which sets their order in fetchUsers. Raising DATABASE_VERSION drops and recreates
 * all tables, discarding stored data.
 */
package com.car.chat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class NotesDbAdapter {

  public static final String KEY_MESSAGE = "message";
  public static final String KEY_LINK = "link";
  public static final String KEY_CARNUMBER = "number";
  public static final String KEY_CARMODEL = "model";
  public static final String KEY_SIDE = "side";
  public static final String KEY_MSGS = "msgs";
  public static final String KEY_NAME = "name";
  public static final String KEY_CREATED = "created";
  public static final String KEY_TIME = "time";
  public static final String KEY_UNDELEIVERED = "undel";
  public static final String KEY_OWNER = "owner";
  public static final String KEY_ROWID = "_id";

  private DatabaseHelper mDbHelper;
  private SQLiteDatabase mDb;

  /**
   * In chats, undel=1 marks a message as undelivered, which is what fetchUndeliveredMessages
   * selects; owner ties a message to a user id.
   */
  private static final String DATABASE_CREATE =
      "create table chats(_id integer primary key autoincrement, message text not null,owner text not null," +
          "time long not null,created long not null,side integer not null, undel integer not null);";
  /**
   * In users, _id is a plain primary key without autoincrement, so every insert must supply the
   * user id.
   */
  private static final String DATABASE_CREATE2 =
	      "create table users(_id integer primary key , link text not null,number text not null," +
	          "model text not null, msgs integer not null, time long not null,name text not null);";
  private static final String DATABASE_CREATE3 =
	      "create table cars(_id integer primary key autoincrement, number text not null,model text not null );";


  private static final String DATABASE_NAME = "data";
  private static final String DATABASE_TABLE = "chats";
  private static final String DATABASE_TABLE2="users";
  private static final String DATABASE_TABLE3="cars";
  /**
   * Any change to this number makes onUpgrade drop every table on devices that already have the
   * database.
   */
  private static final int DATABASE_VERSION = 5;

  private final Context mCtx;

  private static class DatabaseHelper extends SQLiteOpenHelper {

	  DatabaseHelper(Context context) {
      super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

      db.execSQL(DATABASE_CREATE);
      db.execSQL(DATABASE_CREATE2);
      db.execSQL(DATABASE_CREATE3);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	// The old and new versions are ignored: every upgrade discards all three tables and their
    	// rows, then recreates them empty.
    	db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
    	db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE2);
    	db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE3);
        
      onCreate(db);
    }
  }


  public NotesDbAdapter(Context ctx) {
    this.mCtx = ctx;
  }


  /**
   * Each call builds a new helper and replaces mDb, and getWritableDatabase runs onCreate or
   * onUpgrade as needed.
   */
  public NotesDbAdapter open() throws SQLException {
    mDbHelper = new DatabaseHelper(mCtx);
    mDb = mDbHelper.getWritableDatabase();
    return this;
  }

  public void close() {
    mDbHelper.close();
  }
  /**
   * Drops all three tables through a separate connection, which it then closes, and recreates them
   * through mDb; so open() must have run first, or mDb is null.
   */
  public void reset() throws SQLException {
	  DatabaseHelper helper = new DatabaseHelper(mCtx);
	    SQLiteDatabase mdb = helper.getWritableDatabase();
    mdb.execSQL("drop table " + DATABASE_TABLE);
    mdb.execSQL("drop table " +DATABASE_TABLE2);
    mdb.execSQL("drop table " +DATABASE_TABLE3);
    mdb.close();
    mDbHelper.onCreate(mDb);
    }
  
    /**
     * Deletes every row from all three tables but returns true only if each delete removed at
     * least one row. For example, with users and chats filled and cars empty, all rows are cleared
     * yet the result is false.
     */
    public boolean droptables() {
    	int p=mDb.delete(DATABASE_TABLE, null, null);
        int p2=mDb.delete(DATABASE_TABLE2, null, null);
        int p3=mDb.delete(DATABASE_TABLE3, null, null);
        boolean w=false;
        if (p>0&&p2>0&&p3>0)w=true;
	return w;
    }
      
  /**
   * Returns -1 for a duplicate. Otherwise it returns the new row id, or -1 if insertWithOnConflict
   * ignored the row or failed.
   */
  public long createNote(int side, int owner,String body,long timestamp,int undeliver,long created) {//returns -1 if the message is already stored
	  long e=0;
	  
	  if (Existsowner(owner, created, side, body)) {//message already stored, skip it
			e=-1;
		} else {//new message, add it
	  ContentValues initialValues = new ContentValues();
    initialValues.put(KEY_MESSAGE, body);
    initialValues.put(KEY_SIDE, side);
    initialValues.put(KEY_TIME, timestamp);
    initialValues.put(KEY_CREATED, created);
    initialValues.put(KEY_OWNER, owner);
    initialValues.put(KEY_UNDELEIVERED, undeliver);
    // For side 1, the new row takes the time of the earliest-created later message with the same
    // owner and side. Example: adding created=100 while rows with created 150 (time 500) and 200
    // (time 600) exist stores time 500. This keeps it next to them when fetchMessages sorts by
    // time and then by created.
    if (side==1){//take the time of the next later created message on the same side, if any
    	Cursor  mCursor =mDb.query(DATABASE_TABLE, new String[] { KEY_ROWID,KEY_TIME,KEY_CREATED },KEY_OWNER+"=" + Integer.toString(owner)+" AND "
		    	     	   + KEY_SIDE+"="+Integer.toString(side)+" AND "+KEY_CREATED+">"+Long.toString(created)
		    	           ,
				   null, null, null, KEY_CREATED);
   if (mCursor!=null&&mCursor.getCount()>0) {
	   mCursor.moveToFirst();
	   long timemax =mCursor.getLong(1);
	   long createmax=mCursor.getLong(2);
	   if (createmax>created)initialValues.put(KEY_TIME, timemax);
   }//else nothing,keep given time
   // The cursor is closed whether or not it returned rows.
   if (mCursor!=null)mCursor.close();
    	
    }
    e=mDb.insertWithOnConflict(DATABASE_TABLE, null, initialValues, SQLiteDatabase.CONFLICT_IGNORE);
		}//else
    return e;
  }
  /**
   * Counts existing rows with this id before inserting. Because _id is the primary key, a second
   * insert for the same id is ignored, and the method returns -2 instead of the insert result.
   */
  public long createUser(int userid,String username,String Link, String number, String model,int msgs) {//returns -2 if the user already exists
	  
  ContentValues initialValues = new ContentValues();
  initialValues.put(KEY_NAME, username);
  initialValues.put(KEY_LINK, Link);
  initialValues.put(KEY_ROWID, userid);
  initialValues.put(KEY_CARMODEL, model);
  initialValues.put(KEY_CARNUMBER, number);
  initialValues.put(KEY_MSGS, msgs);
  initialValues.put(KEY_TIME, System.currentTimeMillis()/1000);
  final Cursor c = mDb.rawQuery("SELECT * FROM "+DATABASE_TABLE2+" WHERE    _id=? ",
			   new String[]{Integer.toString(userid)});
	int d=c.getCount();    
	c.close();
  // On a new id this inserts and returns the row id; on an existing id it leaves the stored row
  // unchanged.
  long e=mDb.insertWithOnConflict(DATABASE_TABLE2, null, initialValues, SQLiteDatabase.CONFLICT_IGNORE);
  if (d>0)e=-2;
  return e;
}
  /**
   * Tries an update first and inserts only when no row has this id. It returns -2 after a
   * successful update, otherwise the insert result. Either way, time becomes the current second,
   * so the user moves to the top of fetchUsers.
   */
  public long createUpdateUser(int userid,String username,String Link, String number, String model,int msgs) {//returns -2 if an existing user was updated
	  
	  ContentValues initialValues = new ContentValues();
	  initialValues.put(KEY_NAME, username);
	  initialValues.put(KEY_LINK, Link);
	  initialValues.put(KEY_ROWID, userid);
	  initialValues.put(KEY_CARMODEL, model);
	  initialValues.put(KEY_CARNUMBER, number);
	  initialValues.put(KEY_MSGS, msgs);
	  initialValues.put(KEY_TIME, System.currentTimeMillis()/1000);
	  int p=mDb.update(DATABASE_TABLE2, initialValues, KEY_ROWID + "="+userid, null);	     
	  long e=-2;
	  if (p==0)
	  e=mDb.insertWithOnConflict(DATABASE_TABLE2, null, initialValues, SQLiteDatabase.CONFLICT_IGNORE);
	  
	  return e;
	}
  /**
   * No column of cars is unique apart from the autoincrement _id, so the same number can be stored
   * more than once.
   */
  public long createCar(String number, String model) {
			  
			  ContentValues initialValues = new ContentValues();
			  initialValues.put(KEY_CARMODEL, model);
			  initialValues.put(KEY_CARNUMBER, number);
			  long e=mDb.insertWithOnConflict(DATABASE_TABLE3, null, initialValues, SQLiteDatabase.CONFLICT_IGNORE);
			  return e;
			}

  /**
   * The id is bound as an argument; if no user has it, no row changes.
   */
  public void increaseUserMsgs(String userid) {
	mDb.execSQL("UPDATE users SET msgs = msgs + 1 WHERE _id =?",
			   new String[]{userid});
  	
  }
  public boolean deleteNote(int rowId) {

    return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" +
    		rowId, null) > 0;
  }
  public boolean deleteUser(int rowId) {
	  return mDb.delete(DATABASE_TABLE2, KEY_ROWID + "=" +
			  Integer.toString(rowId), null) > 0;
  }
  /**
   * A null number returns false without touching the database; a row is deleted only when both
   * number and row id match.
   */
  public boolean deleteCar(String Number,int rowid) {
	  if (Number == null) return false;
	  return mDb.delete(DATABASE_TABLE3, KEY_CARNUMBER + "=? AND " +KEY_ROWID+"="+Integer.toString(rowid), new String[]{Number}) > 0;
  }
  public boolean deleteAllCar() {

	  // Autoincrement ids start at 1, so _id > -1 matches every row; returns true if any row was
	  // removed.
	  return mDb.delete(DATABASE_TABLE3, KEY_ROWID + ">-1", null) > 0;
  }
  /**
   * Sorts by time and then by created, so messages that share a time, as createNote arranges for
   * side 1, keep their creation order.
   */
  public Cursor fetchMessages(int owner) {
	  String orderBy = "time ASC, created ASC";
	  

    return mDb.query(DATABASE_TABLE, new String[] {KEY_ROWID, KEY_MESSAGE,
        KEY_SIDE,KEY_TIME,KEY_CREATED
        }, KEY_OWNER+"=" + owner, null, null, null, orderBy);
  }
  /**
   * Covers undelivered messages of every owner, oldest time first; the column order is _id,
   * message, time, owner.
   */
  public Cursor fetchUndeliveredMessages() {

	    return mDb.query(DATABASE_TABLE, new String[] { KEY_ROWID,KEY_MESSAGE,KEY_TIME,KEY_OWNER
	       
	        }, KEY_UNDELEIVERED+"=1",
			   null, null, null, KEY_TIME);
	  }

  
  /**
   * Users whose time was most recently stamped by a create or update method come first.
   */
  public Cursor fetchUsers() {

	  
	    return mDb.query(true, DATABASE_TABLE2, new String[] { KEY_ROWID,KEY_NAME, KEY_LINK, KEY_CARNUMBER, KEY_CARMODEL,KEY_MSGS },
		           null,
				   null,  null, null, KEY_TIME + " DESC", null);
		  }
    /**
     * Cars come back in insertion order, since _id autoincrements.
     */
    public Cursor fetchCars() {

	  
    return mDb.query(DATABASE_TABLE3, new String[] { KEY_ROWID,
    		KEY_CARNUMBER,
    		KEY_CARMODEL
      }, null, null,null, null, KEY_ROWID);
	  

	  }


  public Cursor fetchNote(long rowId) throws SQLException {
	    Cursor mCursor = null;
    return mCursor;
  }
  /**
   * Matches owner, creation time, side and exact message text. Only the text is bound as an
   * argument; the numbers are concatenated into the selection string.
   */
  public boolean Existsowner(int owner,long time, int side,String msg) {
		Cursor  mCursor =mDb.query(DATABASE_TABLE, new String[] { KEY_ROWID },KEY_OWNER+"=" + Integer.toString(owner)+" AND "
	    	   + KEY_CREATED+"="+Long.toString(time)+" AND "
	    	   +KEY_SIDE+"="+Integer.toString(side)+" AND "+KEY_MESSAGE+"=?"
	    	           ,
			   new String[]{msg}, null, null, null, null);
		boolean b=false; 
		if (mCursor!=null&&mCursor.getCount()>0)b=true;
				  		
		if (mCursor!=null)mCursor.close();
	return b;
	}
  
  public boolean updateNote(int rowid,int side, String body,  int owner,long timestamp,long created) {//update by id
      ContentValues args = new ContentValues();
      args.put(KEY_MESSAGE, body);
      args.put(KEY_SIDE, side);
      args.put(KEY_OWNER, owner);
      args.put(KEY_TIME, timestamp);
      args.put(KEY_CREATED, created);
      return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowid, null) > 0;
    }
  
  /**
   * Sets the undel flag on every row with this side and owner whose time column equals the given
   * value; returns true if any row changed.
   */
  public boolean updateNoteDelivery(int side,int owner, long created, int undeliver ) {//by side, time and owner of the message
      ContentValues args = new ContentValues();
      args.put(KEY_UNDELEIVERED, undeliver);
      
      return mDb.update(DATABASE_TABLE, args, KEY_SIDE + "=" + side+ " AND " +KEY_TIME+"="+created+" AND "+KEY_OWNER+"="+owner, null) > 0;//update undlivered flag
    }
  /**
   * Sets the undel flag on the single row with this id.
   */
  public boolean updateNoteDelivery(int rowid,int undeliver) {//by row id
      ContentValues args = new ContentValues();
      args.put(KEY_UNDELEIVERED, undeliver);
      
      return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowid, null) > 0;
    }
  /**
   * Overwrites every user field and stamps the current time; returns false if no row has this id.
   */
  public boolean updateUser(int rowid,String Name,String Link, String number,String model,int msgs) {
      ContentValues args = new ContentValues();
      
      args.put(KEY_LINK, Link);
      args.put(KEY_ROWID, rowid);
      args.put(KEY_NAME, Name);
      args.put(KEY_MSGS, msgs);
      args.put(KEY_CARNUMBER, number);
      args.put(KEY_CARMODEL, model);
      args.put(KEY_TIME,System.currentTimeMillis()/1000);
      return mDb.update(DATABASE_TABLE2, args, KEY_ROWID + "=" + rowid, null) > 0;
    }
  /**
   * Same as the overload above, except the msgs count is left unchanged.
   */
  public boolean updateUser(int rowid,String Name,String Link, String number,String model) {
      ContentValues args = new ContentValues();
      
      args.put(KEY_LINK, Link);
      args.put(KEY_ROWID, rowid);
      args.put(KEY_NAME, Name);
      
      args.put(KEY_CARNUMBER, number);
      args.put(KEY_CARMODEL, model);
      args.put(KEY_TIME,System.currentTimeMillis()/1000);
      return mDb.update(DATABASE_TABLE2, args, KEY_ROWID + "=" + rowid, null) > 0;
    }
  /**
   * Sets the unread count and stamps the current time, which moves the user to the top of
   * fetchUsers.
   */
  public boolean updateUserUnread(int rowid,int msgs) {
      ContentValues args = new ContentValues();
      args.put(KEY_MSGS, msgs);
      args.put(KEY_ROWID, rowid);
      args.put(KEY_TIME,System.currentTimeMillis()/1000);
      return mDb.update(DATABASE_TABLE2, args, KEY_ROWID + "=" + rowid, null) > 0;
    }
  /**
   * Rows are matched by their old number, so every car that has that number is changed; a null old
   * number returns false.
   */
  public boolean updateCar(String number,String model,String old) {
      ContentValues args = new ContentValues();
      
      args.put(KEY_CARNUMBER, number);
      
      args.put(KEY_CARMODEL, model);
      
      if (old == null) return false;
      return mDb.update(DATABASE_TABLE3, args, KEY_CARNUMBER + "=?", new String[]{old}) > 0;
    }   
  public int getCarsCount() {
	  // count(*) always yields exactly one row, so moveToFirst and getInt(0) are valid even when
	  // the table is empty.
	  Cursor c=mDb.rawQuery("select count(*) from cars", null);
	  c.moveToFirst();
	  int f=c.getInt(0);
	  c.close();
	  return f;
  }
  
  
}
