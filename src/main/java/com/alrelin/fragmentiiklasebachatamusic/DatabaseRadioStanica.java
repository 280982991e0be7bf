/*
 * Creates stanice.db the first time a database is asked for and reads one station's name and
 * stream URL back by id. onCreate runs only while the file doesn't exist yet, so the table keeps
 * the rows written then.
 */
package com.alrelin.fragmentiiklasebachatamusic;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.imt.kidsmusicandsongs.R;

/**
 * The stations table, filled from the station arrays; a station's id is its position, from 0.
 */
public class DatabaseRadioStanica extends SQLiteOpenHelper {

    private final Context context;

    public static class Stanica {
        public String IME = "";
        public String STREAM = "";
    }

    public DatabaseRadioStanica(Context context) {
        super(context, "stanice.db", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE stanice (_id INTEGER PRIMARY KEY, IME TEXT, STREAM TEXT)");
        String[] imena = context.getResources().getStringArray(R.array.imena_stanica);
        String[] streamovi = context.getResources().getStringArray(R.array.streamovi_stanica);
        // The loop runs over the names. A streams array shorter than the names throws
        // ArrayIndexOutOfBoundsException; extra stream entries are never read.
        for (int i = 0; i < imena.length; i++) {
            ContentValues cv = new ContentValues();
            cv.put("_id", i);
            cv.put("IME", imena[i]);
            cv.put("STREAM", streamovi[i]);
            db.insert("stanice", null, cv);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** An unknown id gives a station whose IME and STREAM are "". */
    public Stanica vratiStanicuSaId_ijem(int id) {
        Stanica stanica = new Stanica();
        // getReadableDatabase runs onCreate first when the file is new, and the helper keeps the
        // database open for later calls.
        Cursor c = getReadableDatabase().rawQuery("SELECT IME, STREAM FROM stanice WHERE _id = ?",
                new String[]{String.valueOf(id)});
        // _id is the primary key, so at most one row matches and only the first is read.
        if (c.moveToFirst()) {
            stanica.IME = c.getString(0);
            stanica.STREAM = c.getString(1);
        }
        // Only the cursor is closed; the helper's database stays open.
        c.close();
        return stanica;
    }
}
