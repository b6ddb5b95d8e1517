// Stand-in for SQLCipher for Android (net.sqlcipher), whose real code is native Android code that
// cannot load on the JVM: the error its database calls throw. The stand-in SQLiteDatabase turns
// android.database.SQLException from the platform SQLite into this.
package net.sqlcipher;

public class SQLException extends android.database.SQLException {

    public SQLException(String message, Throwable cause) {
        super(message, cause);
    }
}
