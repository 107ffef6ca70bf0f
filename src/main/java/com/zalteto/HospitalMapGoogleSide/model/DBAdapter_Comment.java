/*
 * Stores comments in a local SQLite table named comment. Rows whose publie column is "false" are
 * local drafts; rows marked "true" were downloaded from the server. The inner DatabaseHelper
 * creates the table on first use. open() must be called before any read or write, because db is
 * only set there, and close() releases it. Callers read through getCommentsList, which returns a
 * cursor ordered newest first, and write through insertComment, update, deleteComment and
 * Truncate.
 */
package com.zalteto.HospitalMapGoogleSide.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.Toast;

public class DBAdapter_Comment {
    DatabaseHelper DBHelper;
    /**
     * Null until open() runs; every query and write method below dereferences it.
     */
    SQLiteDatabase db;
    Context context;

    // Constructeur
    public DBAdapter_Comment(Context ctx){
        context = ctx;
        DBHelper = new DatabaseHelper(context);
    }

    // ouverture commande
    public DBAdapter_Comment open()
    {
        // Opening the writable database also triggers DatabaseHelper.onCreate when the file is
        // new, or onUpgrade when its version is older than 1.
        db = DBHelper.getWritableDatabase();
        return this;
    }

    // fermeture commande
    public void close()
    {
        db.close();
    }
    
    public void Truncate() {
    	// The always-true where clause matches every row, so all comments are removed while the
    	// table itself stays.
    	db.delete("comment", "1=1", null);
    }

    // Miseen place classe helper
    public class DatabaseHelper extends SQLiteOpenHelper
    {
        Context context;

        public DatabaseHelper(Context ctx){
            // Both the database file and its single table are named comment; version 1 is the
            // value SQLiteOpenHelper compares against the stored version.
            super(ctx, "comment", null, 1);
            context = ctx;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // date holds the text form of java.sql.Timestamp, which starts with a fixed-width
            // year-month-day hour:minute:second prefix, so ordering by date desc as text lists the
            // newest first. publie holds the strings "true" or "false".
            db.execSQL("create table comment ( _id integer primary key autoincrement," +
            		   "title varchar(30) not null, " +
                       "description text," +
                       "date timestamp not null, " +
                       "pseudonyme varchar(15) not null , " +
                       "android_version varchar(30), " +
                       "publie varchar(5));");

        }

        @Override       // Ce qui se passe quand on fait une mise à jour de la base de données, en supprime la table actuelle et on créer une nvlle base.
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Toast.makeText(context, "Mise a jour de la Base de donnees version " + oldVersion + " vers " + newVersion,
            Toast.LENGTH_SHORT).show();
 
            // Dropping the table discards every stored comment, drafts included, before onCreate
            // rebuilds it empty.
            db.execSQL("DROP TABLE IF EXISTS comment");
            onCreate(db);
        }

    }
    
	public long insertComment(String title, String description, String date, String pseudonyme, String android_version, String publie)
	{
	    ContentValues values = new ContentValues();

	    values.put("title", title);
	    values.put("description", description);
	    values.put("date", date);
	    values.put("pseudonyme", pseudonyme);
	    values.put("android_version", android_version);
	    values.put("publie", publie);
	    // Returns the new row id, or -1 when SQLite rejects the row, for example when title, date
	    // or pseudonyme is null, since those columns are not null.
	    return db.insert("comment", null, values);
	}

    // supression d'un element
    public boolean deleteComment(long rowId)
    {
        // Returns true when a row matched; _id is the primary key, so at most one row can.
        int deletedAnything = db.delete("comment", "_id" + "=" + rowId, null);
        return deletedAnything>0;
    }

    // recupere la liste des valeurs
    public Cursor getCommentsList(String publie, int limit)
    {
        // An empty publie selects every row; any other value keeps only rows with that exact
        // string. A limit of 0 adds no limit. For example, getCommentsList("true", 1) orders by
        // "date desc limit 1" and yields only the newest published comment.
        return db.query("comment",
        		new String[] {"_id", "title", "description", "date", "pseudonyme", "android_version", "publie"},
        		publie.equals("")?"" : "publie = ?",
        		publie.equals("")?null : new String[] {publie},
        		null, null, "date desc"+(limit==0?"":" limit "+limit));
    }
    
    // update datas
    public void update(int id, String title, String description, String date, String pseudonyme, String android_version, String publie) {
    	ContentValues values = new ContentValues();

	    values.put("title", title);
	    values.put("description", description);
	    values.put("date", date);
	    values.put("pseudonyme", pseudonyme);
	    values.put("android_version", android_version);
	    values.put("publie", publie);
		// Matching on _id updates at most one row; every column is overwritten, the date included.
		db.update("comment", values, "_id="+id, null); 
    }
}
