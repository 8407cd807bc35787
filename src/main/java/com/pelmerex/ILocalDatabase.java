package com.pelmerex;

import java.util.Map;

/**
 * Local key-value store where GeoQSDK keeps the device's keys.
 */
public interface ILocalDatabase {

	public void saveData(String name, String value);

	public String readData(String name);

	public void deleteData(String name);

	public Map<String, ?> getAll();
}
