// Stand-in for SQLCipher for Android (net.sqlcipher.database), whose real code is native Android
// code that cannot load on the JVM. It hands on to android.database.sqlite.SQLiteOpenHelper; the
// password given to getWritableDatabase is ignored and the file is stored unencrypted.
package net.sqlcipher.database;

import android.content.Context;

public abstract class SQLiteOpenHelper {

    private final android.database.sqlite.SQLiteOpenHelper helper;
    private android.database.sqlite.SQLiteDatabase openDb;
    private SQLiteDatabase wrapper;

    /**
     * Takes the platform CursorFactory, unlike SQLCipher, whose constructor takes its own
     * SQLiteDatabase.CursorFactory type.
     */
    public SQLiteOpenHelper(Context context, String name,
                            android.database.sqlite.SQLiteDatabase.CursorFactory factory, int version) {
        helper = new android.database.sqlite.SQLiteOpenHelper(context, name, factory, version) {
            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onCreate(wrap(db));
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                SQLiteOpenHelper.this.onUpgrade(wrap(db), oldVersion, newVersion);
            }
        };
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    /** Opens (creating or upgrading if needed) the database; password is ignored. */
    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        return wrap(helper.getWritableDatabase());
    }

    public synchronized void close() {
        helper.close();
        openDb = null;
        wrapper = null;
    }

    private synchronized SQLiteDatabase wrap(android.database.sqlite.SQLiteDatabase db) {
        if (db != openDb) {
            openDb = db;
            wrapper = new SQLiteDatabase(db);
        }
        return wrapper;
    }
}
