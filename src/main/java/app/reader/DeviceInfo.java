/*
 * Reads the device manufacturer and model from android.os.Build by reflection. If a field cannot
 * be read, the exception is printed and that value, along with any value read after it, stays
 * null.
 */
package app.reader;

import android.os.Build;

public final class DeviceInfo {
	private String manufacturer = null;
	private String model = null;

	public DeviceInfo() {
        try {
        	Class cls = android.os.Build.class;
        	this.manufacturer = (String)cls.getField("MANUFACTURER").get(new Build());
			this.model = (String)cls.getField("MODEL").get(new Build());
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}
	
	public final String getManufacturer()
	{
		return this.manufacturer;
	}
	
	public final String getModel()
	{
		return this.model;
	}
}
