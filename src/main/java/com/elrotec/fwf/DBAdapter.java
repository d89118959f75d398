/*
 * Stores named army formations in a local SQLite database, one row per formation keyed by its
 * name, with the pieces as a comma-separated string of type names. DatabaseHelper creates the
 * table and seeds default formations when the database is first created, and on a version change
 * drops the table and seeds it again, losing saved formations. DBAdapter wraps insert, update,
 * delete and two queries; open() must be called first, since db stays null until then. Both
 * queries return the name as column 0 and the setup as column 1, which is how ArmySetup reads
 * them.
 */
package com.elrotec.fwf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Hashtable;

public class DBAdapter {
    /**
     * Column holding the formation name; as the text primary key, each name can appear only once.
     */
    public static final String KEY_ROWID = "id";
    /**
     * Column holding the pieces as comma-separated PieceType names with no spaces, since readers
     * split on "," alone.
     */
    public static final String KEY_SETUP = "setup";
    
    private static final String TAG = "DBAdapter";
    
    private static final String DATABASE_NAME = "fwf";
    private static final String DATABASE_TABLE = "army_setup";
    /**
     * Raising this value makes the helper call onUpgrade on the next open, which wipes saved
     * formations.
     */
    private static final int DATABASE_VERSION = 1;

    private DatabaseHelper DBHelper;
	private final Context _context;
    private SQLiteDatabase db;
    
    /**
     * Builds: create table army_setup (id text primary key, setup text not null);
     */
    private static final String DATABASE_CREATE =
        "create table " + DATABASE_TABLE + " (" + KEY_ROWID + " text primary key, " + 
        								KEY_SETUP +" text not null);";
        
    /**
     * Opens or creates the "fwf" database file; onCreate runs only when that file does not exist
     * yet, and onUpgrade when the stored version is lower than DATABASE_VERSION.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper 
    {
        DatabaseHelper(Context context){
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }


		/**
		 * Works on the database passed in, which is still being opened, rather than asking the
		 * helper for one again.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			
			// Create the table
			db.execSQL(DATABASE_CREATE);
			
			// Insert default setups
			Hashtable<String,String> setupList = new Hashtable<String,String>();
			// Every name in these strings must match a PieceType constant exactly for ArmySetup to
			// load the row; this first entry, for example, lists 40 names.
			setupList.put("Cyclone Defense", "Wolf,Orc,Wolf,Orc,Wolf,Wolf,Goblin,Trap,Goblin,Troll,GiantScorpion,Goblin,Wolf,Orc,FireElemental,Hunter,Trap,Orb,Trap,DragonSlayer,Goblin,Trap,Hunter,Hunter,GiantScorpion,Knight,Hunter,Trap,GiantScorpion,Dragon,Trap,Knight,Wolf,Troll,Orc,GiantScorpion,Wolf,Hunter,Troll,Wolf");
			setupList.put("The Tempest Defense", "Troll,Hunter,Wolf,Hunter,Orc,Wolf,Goblin,Trap,Orb,Trap,Goblin,Orc,DragonSlayer,Trap,Hunter,GiantScorpion,Trap,Orc,Trap,Troll,Wolf,Dragon,Hunter,Orc,GiantScorpion,Knight,Hunter,Wolf,Wolf,Trap,Goblin,Knight,Wolf,GiantScorpion,Goblin,Wolf,GiantScorpion,FireElemental,Troll,Wolf");
			setupList.put("Triple Threat", "Hunter,Trap,Wolf,Orc,Wolf,Trap,Trap,Trap,Orb,Trap,Hunter,Goblin,GiantScorpion,Troll,Hunter,Hunter,Wolf,Troll,Trap,Orc,Goblin,Troll,DragonSlayer,Dragon,GiantScorpion,Wolf,Wolf,Orc,GiantScorpion,Goblin,Goblin,Wolf,Knight,Hunter,Orc,Wolf,GiantScorpion,Knight,FireElemental,Wolf");
			setupList.put("Scout's Gambit", "Wolf,Orc,Wolf,Orc,Hunter,Wolf,Hunter,Goblin,Trap,Orb,Trap,Hunter,DragonSlayer,Orc,Troll,Trap,Goblin,Hunter,GiantScorpion,Trap,GiantScorpion,FireElemental,Wolf,Trap,Dragon,Wolf,Knight,Goblin,Trap,Troll,Wolf,Troll,GiantScorpion,Hunter,GiantScorpion,Wolf,Goblin,Knight,Orc,Wolf");
			setupList.put("On Guard!", "Wolf,GiantScorpion,Goblin,Goblin,Wolf,Wolf,Trap,Orb,Trap,Goblin,Hunter,Wolf,Orc,GiantScorpion,Hunter,Orc,Hunter,Trap,Troll,FireElemental,Knight,Trap,Trap,Orc,Trap,Hunter,DragonSlayer,Knight,Orc,Wolf,Wolf,Troll,GiantScorpion,GiantScorpion,Wolf,Troll,Dragon,Hunter,Goblin,Wolf");
			setupList.put("Shoreline Bluff", "Wolf,GiantScorpion,Trap,Hunter,Wolf,Wolf,GiantScorpion,Goblin,Hunter,Wolf,GiantScorpion,Troll,Orc,Trap,Hunter,Orc,Trap,Orc,Troll,DragonSlayer,Orc,Hunter,Goblin,Wolf,GiantScorpion,Hunter,Goblin,Knight,Goblin,Dragon,Wolf,Knight,Trap,Troll,Wolf,FireElemental,Trap,Orb,Trap,Wolf");
			setupList.put("Corner Fortress", "Trap,Orc,Hunter,GiantScorpion,Goblin,Hunter,Troll,Trap,Goblin,Orb,Hunter,Wolf,Trap,DragonSlayer,GiantScorpion,Trap,Orc,Knight,Trap,Goblin,Troll,Hunter,Dragon,Hunter,Wolf,Wolf,GiantScorpion,Troll,Wolf,Trap,Wolf,Orc,Goblin,Wolf,Knight,Wolf,Orc,FireElemental,Wolf,GiantScorpion");
			setupList.put("Shield Defense", "Goblin,Hunter,Troll,Wolf,Trap,Orb,Trap,Hunter,GiantScorpion,Hunter,Trap,Orc,Goblin,Hunter,Goblin,Trap,Wolf,DragonSlayer,Hunter,GiantScorpion,GiantScorpion,Wolf,Trap,Troll,Knight,Wolf,GiantScorpion,Goblin,Knight,Troll,Orc,Wolf,FireElemental,Orc,Trap,Wolf,Wolf,Dragon,Wolf,Orc");
			setupList.put("Corner Blitz", "Hunter,Trap,Wolf,Trap,Goblin,Hunter,Trap,Wolf,Trap,Orb,Hunter,GiantScorpion,Orc,Goblin,Hunter,DragonSlayer,Troll,Goblin,Troll,Trap,Dragon,Trap,Hunter,Wolf,Wolf,Troll,Knight,GiantScorpion,Wolf,Orc,Wolf,Goblin,Knight,GiantScorpion,Orc,Wolf,GiantScorpion,FireElemental,Orc,Wolf");
			setupList.put("Wheel of Danger", "Hunter,Wolf,DragonSlayer,Knight,Troll,Trap,Hunter,Goblin,Wolf,Goblin,GiantScorpion,Goblin,Hunter,GiantScorpion,Trap,Orb,Trap,Dragon,Knight,GiantScorpion,Troll,Orc,Trap,GiantScorpion,Orc,Trap,Orc,Goblin,Trap,Orc,Wolf,Hunter,Wolf,FireElemental,Wolf,Wolf,Troll,Hunter,Wolf,Wolf");
			setupList.put("Blitzkrieg!", "Goblin,Goblin,Orc,Wolf,Hunter,GiantScorpion,Trap,Orb,Trap,Wolf,Orc,DragonSlayer,Trap,Goblin,Hunter,Troll,Wolf,Trap,Wolf,Troll,Trap,Troll,Wolf,GiantScorpion,Wolf,Trap,Wolf,Hunter,Hunter,Orc,Hunter,Knight,Orc,GiantScorpion,FireElemental,Dragon,Goblin,GiantScorpion,Knight,Wolf");
			setupList.put("Early Warning!", "Hunter,GiantScorpion,GiantScorpion,Orc,Hunter,Trap,Orb,Trap,Goblin,Wolf,Orc,Hunter,GiantScorpion,Wolf,Goblin,Hunter,Trap,Orc,Trap,GiantScorpion,Wolf,Hunter,FireElemental,Troll,Knight,Goblin,Troll,DragonSlayer,Trap,Troll,Wolf,Orc,Knight,Wolf,Trap,Wolf,Wolf,Dragon,Goblin,Wolf");
			setupList.put("Man the Barricades", "Wolf,Hunter,Knight,Wolf,Hunter,Wolf,Goblin,Wolf,Dragon,Orb,Hunter,Wolf,GiantScorpion,Hunter,Goblin,Orc,Hunter,GiantScorpion,Goblin,Goblin,Trap,Trap,DragonSlayer,Troll,Trap,Trap,Troll,Orc,Trap,Trap,GiantScorpion,Wolf,Orc,Knight,Wolf,Wolf,FireElemental,GiantScorpion,Orc,Troll");
			setupList.put("Shoreline Bluff 2", "Hunter,Orc,Trap,Goblin,DragonSlayer,Wolf,Orc,Hunter,Goblin,Wolf,Orc,GiantScorpion,Wolf,GiantScorpion,Hunter,Hunter,GiantScorpion,GiantScorpion,Goblin,Orc,Troll,Knight,Hunter,Trap,Troll,Dragon,Trap,Knight,FireElemental,Troll,Wolf,Wolf,Wolf,Goblin,Trap,Trap,Orb,Trap,Wolf,Wolf");
			setupList.put("Bomb Barrier", "Orc,Wolf,Hunter,Trap,GiantScorpion,Troll,Hunter,Troll,Trap,Orb,Wolf,Orc,GiantScorpion,Hunter,Trap,GiantScorpion,Troll,DragonSlayer,Hunter,Trap,Hunter,Wolf,Orc,Wolf,Orc,Trap,Knight,Wolf,Dragon,Knight,Goblin,Goblin,Wolf,Wolf,Goblin,Goblin,Trap,FireElemental,Wolf,GiantScorpion");
			setupList.put("B29", "Wolf,GiantScorpion,Wolf,Wolf,GiantScorpion,Hunter,Hunter,Hunter,Trap,Orb,Wolf,Goblin,Troll,Wolf,Troll,Knight,Hunter,Hunter,Troll,Trap,GiantScorpion,Orc,Trap,Wolf,Wolf,Goblin,GiantScorpion,Trap,DragonSlayer,Knight,Trap,Orc,Orc,Goblin,Orc,Goblin,Wolf,Dragon,FireElemental,Trap");
			setupList.put("Miner Hunt", "Troll,Orc,Hunter,Hunter,Hunter,GiantScorpion,Trap,Goblin,Trap,Orb,GiantScorpion,Wolf,GiantScorpion,Goblin,Orc,Wolf,Wolf,Trap,Goblin,Trap,Wolf,Troll,Wolf,Wolf,Dragon,Troll,GiantScorpion,Hunter,Trap,Goblin,Orc,Wolf,Knight,Hunter,Orc,Wolf,Knight,DragonSlayer,FireElemental,Trap");
			setupList.put("Left Push", "Goblin,Hunter,Wolf,Wolf,Wolf,Wolf,Wolf,Wolf,Trap,Orb,Orc,Orc,Orc,GiantScorpion,Troll,Hunter,Hunter,Orc,Dragon,Trap,Goblin,Troll,GiantScorpion,GiantScorpion,Knight,GiantScorpion,Hunter,DragonSlayer,Knight,FireElemental,Trap,Trap,Goblin,Goblin,Trap,Trap,Troll,Hunter,Wolf,Wolf");
			setupList.put("Scout Operation", "Hunter,Hunter,Wolf,Orc,Wolf,Wolf,Wolf,GiantScorpion,Troll,Orb,Wolf,Wolf,GiantScorpion,Wolf,Hunter,GiantScorpion,Goblin,GiantScorpion,DragonSlayer,Orc,Trap,Trap,FireElemental,Knight,Trap,Trap,Knight,Dragon,Trap,Trap,Hunter,Goblin,Troll,Orc,Wolf,Goblin,Troll,Orc,Hunter,Goblin");
			setupList.put("Trapped Corner", "Trap,Trap,Hunter,Wolf,DragonSlayer,Hunter,Orb,Hunter,Trap,Trap,Trap,Hunter,Wolf,Wolf,Hunter,Wolf,Dragon,Wolf,Wolf,Trap,Troll,Knight,Wolf,GiantScorpion,Troll,FireElemental,GiantScorpion,Wolf,Knight,Troll,Orc,Goblin,GiantScorpion,Orc,Goblin,Goblin,Orc,GiantScorpion,Goblin,Orc");
			setupList.put("Flank Maneuvre", "Orc,Wolf,GiantScorpion,Hunter,Goblin,Trap,Hunter,Orc,Trap,Orb,Wolf,Hunter,Wolf,GiantScorpion,Trap,Goblin,Orc,Wolf,GiantScorpion,Trap,DragonSlayer,Wolf,Knight,Wolf,Orc,GiantScorpion,Wolf,Knight,Wolf,Troll,FireElemental,Troll,Hunter,Goblin,Trap,Trap,Goblin,Hunter,Troll,Dragon");
			
			// The Hashtable iterates in no fixed order, which does not matter here because rows
			// are found by name.
			for(String setupid : setupList.keySet()) {
				ContentValues initialValues = new ContentValues();
				initialValues.put(KEY_ROWID, setupid);
				initialValues.put(KEY_SETUP, setupList.get(setupid));
				// The seeded names are all distinct, so no insert collides on the primary key.
				db.insert(DATABASE_TABLE, null, initialValues);
			}
		}


		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            // Dropping and then calling onCreate restores only the defaults; any formations the
            // user inserted or changed are gone.
            db.execSQL("DROP TABLE IF EXISTS army_setup");
            onCreate(db);
			
		}
    }    
    
    /**
     * Creating the helper does not open the database; that waits for open().
     */
    public DBAdapter(Context context) 
    {
        _context = context;
        DBHelper = new DatabaseHelper(_context);
    }

    //---opens the database---
    public DBAdapter open() throws SQLException 
    {
        // getWritableDatabase creates or upgrades the file when needed, so onCreate or onUpgrade
        // may run here; returning this allows new DBAdapter(context).open() in one expression.
        db = DBHelper.getWritableDatabase();
        return this;
    }

    //---closes the database---    
    public void close() 
    {
        // Closes the database opened through the helper; db still refers to it afterwards, so
        // later calls need another open() first.
        DBHelper.close();
    }
    
    //---insert a setup into the database---
    public long insertSetup(String rowId, String setup) 
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_ROWID, rowId);
        initialValues.put(KEY_SETUP, setup);
        // SQLiteDatabase.insert returns the new row id, or -1 on error such as a name already
        // stored; ArmySetup checks for an existing name before calling this.
        return db.insert(DATABASE_TABLE, null, initialValues);
    }

    //---updates a setup---
    public boolean updateSetup(String rowId, String setup) 
    {
        ContentValues args = new ContentValues();
        args.put(KEY_SETUP, setup);
        // Only the setup column changes, and the name is bound through the ? placeholder, so
        // quotes in it need no escaping. True means at least one row matched; an unknown name
        // returns false and adds nothing.
        return db.update(DATABASE_TABLE, args, KEY_ROWID + "=?", new String[]{rowId}) > 0;
    }

    //---deletes a particular setup---
    public boolean deleteSetup(String rowId) 
    {
        // Uses the same bound name; returns false when no row had that name.
        return db.delete(DATABASE_TABLE, KEY_ROWID + 
                "=?", new String[]{rowId}) > 0;
    }

    //---retrieves all the setups---
    public Cursor getAllSetup() 
    {
        // No selection, grouping or ordering is given, so every row comes back in whatever order
        // SQLite returns; the caller owns the cursor and must close it.
        return db.query(DATABASE_TABLE, new String[] {
                        KEY_ROWID, 
                        KEY_SETUP}, 
                        null, 
                        null, 
                        null, 
                        null, 
                        null);
    }

    //---retrieves a particular setup---
    public Cursor getSetup(String rowId) throws SQLException 
    {
        // Distinct query filtered by name; since the name is the primary key, at most one row can
        // match.
        Cursor mCursor =
                db.query(true, DATABASE_TABLE, new String[] {
                		KEY_ROWID,
                        KEY_SETUP
                        }, 
                        KEY_ROWID + "=?", 
                        new String[]{rowId},
                        null, 
                        null, 
                        null, 
                        null);
        // moveToFirst positions the cursor on the row if one matched; with no match it returns
        // false and the cursor is empty, so callers must check before reading columns.
        if (mCursor != null) {
            mCursor.moveToFirst();
        }
        return mCursor;
    }

}
