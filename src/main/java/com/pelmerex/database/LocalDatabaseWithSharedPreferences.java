/*
 * Stores string key-value pairs in Android SharedPreferences behind ILocalDatabase. Writes go
 * through an editor and are committed synchronously, and reads return null for absent keys. The
 * no-argument constructor leaves sharedPreferences null.
 */
package com.pelmerex.database;

import android.content.SharedPreferences;

import com.pelmerex.ILocalDatabase;

import java.util.Map;

public class LocalDatabaseWithSharedPreferences implements ILocalDatabase {
	
	private SharedPreferences sharedPreferences = null;

	public LocalDatabaseWithSharedPreferences() {
		super();
	}
	
	public LocalDatabaseWithSharedPreferences(SharedPreferences sharedPreferences) {
		super();
		this.sharedPreferences = sharedPreferences;
	}

	/* (non-Javadoc)
	 * @see com.pelmerex.ILocalDatabase#deleteData(java.lang.String)
	 */
	@Override
	public void deleteData(String name) {
		try {
			// Delete failures are printed and swallowed, whereas saveData wraps its failures in
			// IllegalStateException.
			SharedPreferences.Editor prefsEditor = this.sharedPreferences.edit();
			prefsEditor.remove(name);
			// commit writes to storage on the calling thread before returning.
			prefsEditor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/* (non-Javadoc)
	 * @see com.pelmerex.ILocalDatabase#readData(java.lang.String)
	 */
	@Override
	public String readData(String name) {
		// The null default makes an absent key read as null; a non-string value stored under the
		// key throws ClassCastException.
		return this.sharedPreferences.getString(name, null);
	}

	/* (non-Javadoc)
	 * @see com.pelmerex.ILocalDatabase#saveData(java.lang.String, java.lang.String)
	 */
	@Override
	public void saveData(String name, String value) {
		try {
			SharedPreferences.Editor prefsEditor = this.sharedPreferences.edit();
			prefsEditor.putString(name, value);
			prefsEditor.commit();
		} catch (Exception e) {
			throw new IllegalStateException("Could not save data", e);
		}
	}

	/* (non-Javadoc)
	 * @see com.pelmerex.ILocalDatabase#getAll()
	 */
	@Override
	public Map<String, ?> getAll() {
		// Returns every stored entry keyed by name, whatever the value types.
		return this.sharedPreferences.getAll();
	}
}
