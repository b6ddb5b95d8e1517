// Stand-in for SQLCipher for Android (net.sqlcipher), whose real code is native Android code that
// cannot load on the JVM: the cursor type its queries return, here simply an android.database.Cursor.
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
