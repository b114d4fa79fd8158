package com.zalrolia.sgflight.adapter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalrolia.sgflight.model.FlightInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A process-wide holder for the "sgflight" SQLite database. Table mon stores each monitored
 * FlightInfo as a Java-serialised blob, and table search stores recent searches. Every public
 * method is synchronized.
 */
public class FlightDatabase {
	
	private static FlightDatabase instance;
	
	private final Context context;
    private DatabaseHelper helper;
    private SQLiteDatabase database;
    
	
	/**
	 * Private; instances come only from getInstance.
	 */
	private FlightDatabase(Context context) {
		this.context = context;
		helper = new DatabaseHelper(this.context);
	}
	
	/**
	 * Opens the database for reading and writing. It will create the tables if they do not already exist.
	 *  You do not need to do this to use the methods of this class, as they open the database when needed,
	 *  although you will need to call {@link #closeInstance()} to clean up the database helper.
	 *  
	 * @return this instance
	 */
	public synchronized FlightDatabase open() {
		if (helper == null) {
			helper = new DatabaseHelper(context);
		}
		
		database = helper.getWritableDatabase();
		// Runs on every open(), which lets reads proceed while a write is in progress.
		database.enableWriteAheadLogging();
		
		return this;
	}

	/**
	 * Drops both the connection and the helper. A later open() creates a new helper from the kept
	 * context.
	 */
	private synchronized void closeDatabase() {
		if (database != null) {
			database.close();
			database = null;
		}
		if (helper != null) {
			helper.close();
			helper = null;
		}
	}
	
	/**
	 * Checks to see whether the database is open for reading and writing.
	 * 
	 * @return true only if the database is open
	 */
	public synchronized boolean isOpen() {
		return (database != null && database.isOpen());
	}
	
	/**
	 * Saves a flight into the monitored flight list, replacing any existing entry for it.
	 * 
	 * @param flightInfo
	 *            a flightInfo object representing the flight to store
	 */
    public synchronized void saveFlight(final FlightInfo flightInfo) {
        // Each method opens the database lazily, so callers never need to call open() first.
        if (!isOpen()) open();
        try {
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bos);
            out.writeObject(flightInfo);
            out.flush();
            out.close();
            bos.close();
            final byte[] bytes = bos.toByteArray();

            final ContentValues values = new ContentValues();
            // The column names do not match their contents: date holds the flight number, type
            // holds the arrival city and flight holds the airline name. These three columns form
            // the primary key.
            values.put("date", flightInfo.getDate());
            values.put("type", flightInfo.getType());
            // time holds the scheduled time in epoch milliseconds, which getDueFlights compares
            // against. getScheduledTime() must not be null.
            values.put("time", flightInfo.getScheduledTime().getTime());
            values.put("flight", flightInfo.getFlightNo());
            values.put("object", bytes);

            // Deleting before inserting replaces any row with the same key and resets is_open to 1
            // and is_reminded to 0.
            deleteFlight(flightInfo);
            database.insert("mon", null, values);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets the monitored flights stored in the database, ordered by time.
     *
     * @param onlyOpen whether to return only flights that are still open
     * @return a list of {@link FlightInfo} objects from the database as an {@link ArrayList}.
     */
    public synchronized List<FlightInfo> getFlights(boolean onlyOpen) {
        if (!isOpen()) open();
        // Only the blob column is read, oldest scheduled time first.
        return readFlights(onlyOpen
                ? database.query(true, "mon", new String[] { "object" }, "is_open=?", new String[] { "1" }, null, null, "time asc", null)
                : database.query(true, "mon", new String[] { "object" }, null, null, null, null, "time asc", null));
    }

    /**
     * Gets open flights not yet reminded whose time is at or before the given time.
     */
    public synchronized List<FlightInfo> getDueFlights(long scheduledTime) {
        if (!isOpen()) open();
        // A due flight is one that is open, not yet reminded, and has time <= scheduledTime in
        // milliseconds.
        return readFlights(database.query(true, "mon", new String[] { "object" }, "is_open=? and is_reminded=? and time<=?", new String[] { "1", "0", Long.toString(scheduledTime)}, null, null, "time asc", null));
    }

	/**
	 * Reads records from the database.
	 *
     * @param cursor cursor to read records from.
	 * @return a list of {@link FlightInfo} objects from the database as an {@link ArrayList}.
	 */
	public synchronized List<FlightInfo> readFlights(final Cursor cursor) {
		final List<FlightInfo> flights = new ArrayList<FlightInfo>();
		if (cursor != null) {
    		// A blob that fails to deserialise is logged and skipped while the rest are still
    		// returned. The cursor is closed here, so callers must not use it afterwards.
    		if (cursor.getCount() > 0) {
                cursor.moveToFirst();
    			while (! cursor.isAfterLast()) {
    				try {
    	                ByteArrayInputStream bis= new ByteArrayInputStream(cursor.getBlob(0));
    	                ObjectInputStream in= new ObjectInputStream(bis);
    					flights.add((FlightInfo) in.readObject());
        			} catch (Exception e) {
        				e.printStackTrace();
        			}
                    // Advances exactly one row; past the last row, isAfterLast() ends the outer
                    // loop.
                    while (cursor.moveToNext()) {
                        break;
                    }
                }
            }
    		cursor.close();
		}
		return flights; 
	}
	
	/**
	 * Number of monitored flights in the database.
	 * 
	 * @return number of flights
	 */
    public synchronized int getFlightCount() {
        if (!isOpen()) open();
        // count(*) always yields exactly one row.
        final Cursor cursor = database.rawQuery("select count(*) from mon", null);
        cursor.moveToFirst();
        final int rv = cursor.getInt(0);
        cursor.close();
        return rv;
    }
	
	/**
	 * Deletes all rows from the mon table.
	 */
    public synchronized void clearFlights() {
        if (!isOpen()) open();
        database.execSQL("DELETE FROM mon");
    }

    /**
     * Deletes the specified flight from the database.
     *
     * @param flightInfo flight to delete
     */
    public synchronized void deleteFlight(final FlightInfo flightInfo) {
        if (!isOpen()) open();
        // Matches on the same three key columns that saveFlight writes. String.valueOf turns a
        // null into the text "null".
        database.delete("mon", "flight=? and type=? and date=?", new String[] { String.valueOf(flightInfo.getFlightNo()), String.valueOf(flightInfo.getType()), String.valueOf(flightInfo.getDate()) });
    }

    /**
     * Updates the specified flight in the database.
     *
     * @param flightInfo to update
     */
    public synchronized void updateFlight(final FlightInfo flightInfo) {
        if (!isOpen()) open();
        try {
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bos);
            out.writeObject(flightInfo);
            out.flush();
            out.close();
            bos.close();
            final byte[] bytes = bos.toByteArray();

            final ContentValues values = new ContentValues();
            values.put("object", bytes);

            // A status containing "Landed", "Depart" or "Cancel" closes the flight and removes it
            // from the open and due queries. No status ever reopens it. getEnglishStatus() must
            // not be null, and only an existing row is updated.
            if (flightInfo.getEnglishStatus().contains("Landed")
                    || flightInfo.getEnglishStatus().contains("Depart")
                    || flightInfo.getEnglishStatus().contains("Cancel")) {
                values.put("is_open", "0");
            }

            database.update("mon", values, "flight=? and type=? and date=?", new String[] { String.valueOf(flightInfo.getFlightNo()), String.valueOf(flightInfo.getType()), String.valueOf(flightInfo.getDate()) });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the flight out of later getDueFlights results.
     */
    public synchronized void markReminded(FlightInfo flightInfo) {
        if (!isOpen()) open();

        final ContentValues values = new ContentValues();
        values.put("is_reminded", "1");

        database.update("mon", values, "flight=? and type=? and date=?", new String[] { String.valueOf(flightInfo.getFlightNo()), String.valueOf(flightInfo.getType()), String.valueOf(flightInfo.getDate()) });
    }

    /**
     * Stores a search, keeping only the nine most recent older searches.
     */
    public synchronized void saveSearch(final String search) {
        if (!isOpen()) open();
        final ContentValues values = new ContentValues();
        values.put("time", new Date().getTime());
        values.put("search", search);
        // Pruning to the nine newest before inserting keeps at most ten rows. time is the key, so
        // a second save in the same millisecond makes insert return -1 and the search is not
        // stored.
        database.execSQL("DELETE FROM search WHERE time NOT IN (SELECT time FROM search ORDER BY time DESC LIMIT 9)");
        database.insert("search", null, values);
    }

    public synchronized ArrayList<String> getRecentSearches() {
        if (!isOpen()) open();
        // Returns distinct search texts, newest first.
        final Cursor cursor = database.query(
                true,
                "search",
                new String[] { "search" },
                null, null, null, null, "time desc", null
        );
        ArrayList<String> places = new ArrayList<String>();
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    places.add(cursor.getString(0));
                    while (cursor.moveToNext()) {
                        break;
                    }
                }
            }
            cursor.close();
        }
        return places;
    }

	/**
	 * Gets an instance of this {@code FlightDatabase} singleton, creating it if
	 * needed. The database is not opened here; the methods of this class open it
	 * when needed.
	 * 
	 * @param context context to use to open or create the database
	 * @return an instance of this class
	 */
	public synchronized static FlightDatabase getInstance(final Context context) {
		// Only the context from the first call is kept; later calls ignore theirs until
		// closeInstance.
		if (instance == null) createInstance(context);
		return instance;
	}
	
	private synchronized static void createInstance(final Context context) {
		instance = new FlightDatabase(context);
	}
	
	/**
	 * Closes the connection and drops the singleton, so the next getInstance builds a new one.
	 */
	public synchronized static void closeInstance() {
		if (instance != null) {
			instance.closeDatabase();
			instance = null;
		}
	}
	
	/**
	 * This class helps open, create, and upgrade the database file.
	 */
    private class DatabaseHelper extends SQLiteOpenHelper {
    	
    	DatabaseHelper(final Context context) {
			// Raising the version runs onUpgrade, which discards all stored flights and searches.
			super(context, "sgflight", null, 6);
    	}

		@Override
		public void onCreate(final SQLiteDatabase db) {
			db.execSQL(
			          "CREATE TABLE IF NOT EXISTS `mon` ("
                    + "      `date`        VARCHAR(10) NOT NULL,"
                    + "      `type`        VARCHAR(3) NOT NULL,"
                    + "      `time`        BIGINT(13) NOT NULL,"
                    + "      `flight`        VARCHAR(100) NOT NULL,"
			        + "      `object` longblob,"
			        + "     `cid`     BIGINT(11)  DEFAULT 0,"
			        + "      `is_open`     INTEGER  DEFAULT 1,"
			        + "      `is_reminded`     INTEGER  DEFAULT 0,"
			        + "      PRIMARY KEY (`date`,`type`,`flight`) )"
			);
			db.execSQL(
			        "CREATE TABLE IF NOT EXISTS `search` ("
                    + "      `time`        BIGINT(13) NOT NULL,"
                    + "      `search`        VARCHAR(100) NOT NULL,"
                    + "      PRIMARY KEY (`time`) )"
            );
		}

		@Override
		public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
			// There is no migration: both tables are dropped and recreated empty.
			db.execSQL("DROP TABLE IF EXISTS mon");
            db.execSQL("DROP TABLE IF EXISTS search");
			onCreate(db);
		}
		
    }
    	
}
