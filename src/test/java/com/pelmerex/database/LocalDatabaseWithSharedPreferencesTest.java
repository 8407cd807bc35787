/*
 * Checks the round trip of the SharedPreferences-backed store: a saved value reads back, appears
 * in getAll() as the only entry, and is gone after deleteData.
 */
package com.pelmerex.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalDatabaseWithSharedPreferencesTest {

	@Test
	public void savesReadsListsAndDeletes() {
		LocalDatabaseWithSharedPreferences db = new LocalDatabaseWithSharedPreferences(
				RuntimeEnvironment.getApplication().getSharedPreferences("db-test", Context.MODE_PRIVATE));
		db.saveData("_accountId", "42");
		assertEquals("42", db.readData("_accountId"));
		// The store starts empty only because "db-test" is used by no other test shown here.
		assertEquals(Collections.singletonMap("_accountId", "42"), db.getAll());
		db.deleteData("_accountId");
		assertNull(db.readData("_accountId"));
		// After the delete, getAll() is empty, not just missing the key.
		assertEquals(0, db.getAll().size());
	}
}
