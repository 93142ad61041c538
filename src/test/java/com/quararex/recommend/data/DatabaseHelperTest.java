/*
 * Opens the database through DatabaseHelper and checks that it is at version 6. A row is put into
 * r_appkeyvalue, then onUpgrade from 5 to 6 is called directly. The three r_ tables must exist
 * afterwards and the inserted row must be gone, so upgrading recreates the tables and drops their
 * contents.
 */
package com.quararex.recommend.data;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    @Test
    public void createsTheThreeTablesAndRecreatesThemOnUpgrade() {
        DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = helper.getWritableDatabase();
        assertEquals(6, db.getVersion());
        // Puts in a row so that the upgrade can be shown to empty the table.
        db.execSQL("INSERT INTO r_appkeyvalue (key, value, expire) VALUES ('k', 'v', 0)");

        helper.onUpgrade(db, 5, 6);

        assertEquals(setOf("r_downloaded", "r_appinfo", "r_appkeyvalue"), tables(db));
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM r_appkeyvalue", null);
        c.moveToFirst();
        assertEquals(0, c.getInt(0));
        c.close();
        helper.close();
    }

    private static Set<String> tables(SQLiteDatabase db) {
        Set<String> names = new TreeSet<>();
        // In LIKE the underscore matches any single character, so any table name starting with r
        // and at least one more character is listed.
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name LIKE 'r_%'", null);
        while (c.moveToNext()) {
            names.add(c.getString(0));
        }
        c.close();
        return names;
    }

    private static Set<String> setOf(String... names) {
        // A TreeSet makes the comparison independent of order.
        return new TreeSet<>(java.util.Arrays.asList(names));
    }
}
