/*
 * Finds this device's reader settings in an XML config file and copies them into a ReaderConfig.
 * The constructor builds lowercase, whitespace-free manufacturer and model keys. loadConfig tries
 * the set path, then a fixed file name in external storage or the app directory, and on first
 * launch may install a newer file. parseConfigFile loads a file into the shared ConfigFile and
 * records its version, and applyConfig searches that file by the keys. Failures are reported to
 * the callback's onNotSupported as a numeric code.
 */
package app.reader;

import app.config.ConfigFile;
import app.config.ReaderConfig;
import android.content.Context;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ConfigLoader
{
	/**
	 * loadConfig tries this path first, so setConfigPath must be called before loading for it to
	 * count.
	 */
	private String configPath = null;
	private CardDataCallback callback = null;
	private String manufacturer = null;
	private String model = null;
	/**
	 * Used only in the constructor to read the build fields, then set back to null.
	 */
	private DeviceInfo deviceInfo = null;
	private ReaderConfig settings = null;
	/**
	 * Shared by parseConfigFile, applyConfig and loadConfigFile. It is created on the first parse
	 * and reloaded for each file, so applyConfig always searches the file parsed last.
	 */
	private ConfigFile configFile = null;
	/**
	 * Version of the file parsed last, copied from the ConfigFile in parseConfigFile and read by
	 * tryUpdateConfig right after its own parse.
	 */
	private int majorVersion = 0;
	private int minorVersion = 0;
	private int patchVersion = 0;
	private ConfigFile secondaryConfigFile = null;
	private Context context = null;

	public final void setConfigPath(String path)
	{
		configPath = path;
	}

	public ConfigLoader(CardDataCallback owner, Context applicationContext) {
		this.callback = owner;
		this.context = applicationContext;
		
		deviceInfo = new DeviceInfo();
		// Both keys are lowercased and stripped of whitespace, so a model reported as "Model X 1"
		// becomes the key "modelx1".
		manufacturer = deviceInfo.getManufacturer();
		manufacturer = manufacturer.toLowerCase();
		manufacturer = removeSpaces(manufacturer);
		
		model = deviceInfo.getModel();
		model = model.toLowerCase();
		model = removeSpaces(model);
		
		deviceInfo = null;
		
		settings = new ReaderConfig();
		
		if (secondaryConfigFile == null)
		{
			secondaryConfigFile = new ConfigFile();
		}
	}
	
	public final String getManufacturerKey()
	{
		return manufacturer;
	}
	
	public final String getModelKey()
	{
		return model;
	}
	
	public final ReaderConfig getSettings()
	{
		return settings;
	}
	
	/**
	 * Search order is configPath, then IDT_uniMagCfg.xml in external storage (or in the app dir
	 * when there is none), then on first launch an update if the callback agrees. onNotSupported
	 * gets 3 when there is no path and this is not the first launch, 4 when the given path is
	 * missing, 2 when nothing matched.
	 */
	public final boolean loadConfig(boolean firstlaunch)
	{
		String currentPath = configPath;
		
		// The search goes on past this block only when a path is set or this is the first launch.
		// A path whose file exists but has no entry for this device falls through to the default
		// file, and so does a missing file on first launch.
		if (configPath != null || firstlaunch) {
			if (ByteUtil.fileExists(currentPath)) {
				parseConfigFile(currentPath);
				if (applyConfig(manufacturer, model)) {
					return true;
				}
			} else if (!firstlaunch)	{
                callback.onNotSupported(4);
				return false;
			}	
		} else {
            callback.onNotSupported(3);
			return false;
		}
		
		// Only one default location is tried: external storage when present, otherwise the app
		// directory. A file there with no entry for this device falls through to the update step.
		if (ByteUtil.hasExternalStorage()) { 
			currentPath = ByteUtil.getExternalDir() + File.separator + "IDT_uniMagCfg.xml";
			if (ByteUtil.fileExists(currentPath)) {
				parseConfigFile(currentPath);
				if (applyConfig(manufacturer, model)) {
					return true;
				} 
			}
		} else {
			currentPath = ByteUtil.getAppDir(context) + File.separator + "IDT_uniMagCfg.xml";
			if (ByteUtil.fileExists(currentPath)) {
				parseConfigFile(currentPath);
				if (applyConfig(manufacturer, model)) {
					return true;
				}	
			}
		}
		
		// tryUpdateConfig parses the local file again and compares its version with the latest
		// version.
		if (firstlaunch)
		{
			parseConfigFile(configPath);
			if (callback.isSupported(1)) {
				return tryUpdateConfig();
			} else {
				callback.onNotSupported(2);				
			}
		} else {
            callback.onNotSupported(2);
		}
		
		return false;
	}

	/**
	 * Installs the latest config unless the local file has a newer version string. An equal
	 * version asks the callback via isSupported(2). A null latest version reports
	 * onNotSupported(7) and returns false.
	 */
	private boolean tryUpdateConfig() {
		
		boolean result = false;
		
		String latestVersion = ConfigFile.getLatestVersion();
		
		// The local file's version, set once that file is parsed. For example, 1, 2 and 3 give
		// "1.2.3".
		String localVersion;
		
		if (latestVersion != null)
		{
			// The two branches differ only in where the file lives and in the copy to the app
			// directory made after a successful external update.
			if (ByteUtil.hasExternalStorage())
			{
				// Stays true when no local file exists, so with no local file the latest version
				// is always installed.
				boolean acceptNewConfig = true;
				String cfgFilePath = ByteUtil.getExternalDir() + File.separator + "IDT_uniMagCfg.xml";
				
				if (ByteUtil.fileExists(cfgFilePath))
				{
					parseConfigFile(cfgFilePath);
					localVersion = majorVersion + "." + minorVersion + "." + patchVersion;
					
					// The parts compare as numbers, so "1.10.0" counts as newer than "1.9.0".
					if (latestVersion.equals(localVersion))
					{
						acceptNewConfig = callback.isSupported(2);
					}
					else if (compareVersions(latestVersion, localVersion) < 0)
					{
						// A newer local file is kept: latest "1.2.0" against local "1.3.0"
						// compares below zero, so nothing is installed and the result stays false.
						acceptNewConfig = false;
					}
				}
				
				if (acceptNewConfig)
				{
					if (ConfigFile.updateConfigFile(latestVersion, cfgFilePath))
					{
						// The result depends only on loading the updated file. A failed copy
						// afterwards only prints a stack trace and does not change it.
						result = loadConfigFile(cfgFilePath);
						
						String destFile = ByteUtil.getAppDir(context) + File.separator + "IDT_uniMagCfg.xml";
						
						try {
							ByteUtil.copyFile(cfgFilePath, destFile);
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}
				}
			}
			else
			{
				boolean acceptNewConfig = true;
				String cfgFilePath = ByteUtil.getAppDir(context) + File.separator + "IDT_uniMagCfg.xml";
				
				if (ByteUtil.fileExists(cfgFilePath))
				{
					parseConfigFile(cfgFilePath);
					localVersion = majorVersion + "." + minorVersion + "." + patchVersion;
					
					if (latestVersion.equals(localVersion))
					{
						acceptNewConfig = callback.isSupported(2);
					}
					else if (compareVersions(latestVersion, localVersion) < 0)
					{
						acceptNewConfig = false;
					}
				}
				
				if (acceptNewConfig)
				{
					if (ConfigFile.updateConfigFile(latestVersion, cfgFilePath))
					{
						result = loadConfigFile(cfgFilePath);
					}
				}
			}
		}
		else
		{
			callback.onNotSupported(7);		
		}	
			
		return result;
	}
	
	/**
	 * Compares "major.minor.patch" strings part by part as numbers.
	 */
	private static int compareVersions(String a, String b)
	{
		// split takes a regular expression, so the dot is escaped; an unescaped dot would match
		// every character.
		String[] x = a.split("\\.");
		String[] y = b.split("\\.");
		for (int i = 0; i < x.length && i < y.length; i++)
		{
			// Integer.parseInt throws NumberFormatException on a part that is not a number, and
			// that exception reaches the caller.
			int diff = Integer.compare(Integer.parseInt(x[i]), Integer.parseInt(y[i]));
			if (diff != 0)
			{
				return diff;
			}
		}
		// When all shared parts are equal, the string with more parts counts as newer, so "1.2.3"
		// against "1.2" gives 1.
		return x.length - y.length;
	}
	
	private static String removeSpaces(String a)
	{
		// All whitespace is removed, so " a b\t" becomes "ab".
		Pattern p = Pattern.compile("\\s*|\t");  
		Matcher m = p.matcher(a);  
		a = m.replaceAll("");
		
		return a;
	}
	
	private boolean parseConfigFile(String configFilePath)
	{
		if (configFile == null)
		{
			configFile = new ConfigFile();
		}
		
		// The version fields are overwritten on every call. The method returns true whatever load
		// does, so callers treat any existing file as parsed.
		configFile.load(configFilePath);
		majorVersion = configFile.getMajorVersion();
		minorVersion = configFile.getMinorVersion();
		patchVersion = configFile.getPatchVersion();
 
		return true;
	}
	
	private boolean applyConfig(String manufacturer, String model)
	{
		boolean found = false;
		
		// Look for the prefixed entry first, then the plain one
		if (model != null)
		{
			// A match under ByteUtil.devicePrefix plus the manufacturer key sets reader type 1. A
			// match under the plain key sets type 0. Both branches copy the same fields.
			found = configFile.findDevice(ByteUtil.devicePrefix + manufacturer, model, null);
		}
		
		if (found)
		{
			settings.setInputFrequency(configFile.getInputFrequency());
			settings.setOutputFrequency(configFile.getOutputFrequency());
			settings.setRecordBufferSize(configFile.getRecordBufferSize());
			settings.setReadBufferSize(configFile.getReadBufferSize());
			settings.setWaveDirection(configFile.getWaveDirection());
			settings.setHighThreshold(configFile.getHighThreshold());
			settings.setLowThreshold(configFile.getLowThreshold());
			settings.setMinLevel(configFile.getMinLevel());
			settings.setMaxLevel(configFile.getMaxLevel());
			settings.setBaudRate(configFile.getBaudRate());
			settings.setPreambleFactor(configFile.getPreambleFactor());
			settings.setApmBase(configFile.getApmBase());
		
			settings.setShuttleChannel(configFile.getShuttleChannel());
			configFile.getForceHeadsetPlug();
			settings.setPowerUpWhenSwipe(configFile.getPowerUpWhenSwipe());
			settings.setPowerUpBeforeCommand(configFile.getPowerUpBeforeCommand());
			settings.setVolumeAdjust(configFile.getVolumeAdjust());
			settings.setReaderType((short)1);
			
			settings.setReverseAudioEvents(configFile.getReverseAudioEvents());
			
			return true;
		}
		else
		{
			found = false;
			
			if (model != null)
			{
				found = configFile.findDevice(manufacturer, model, null);
			}
			
			if (found)
			{
				settings.setInputFrequency(configFile.getInputFrequency());
				settings.setOutputFrequency(configFile.getOutputFrequency());
				settings.setRecordBufferSize(configFile.getRecordBufferSize());
				settings.setReadBufferSize(configFile.getReadBufferSize());
				settings.setWaveDirection(configFile.getWaveDirection());
				settings.setHighThreshold(configFile.getHighThreshold());
				settings.setLowThreshold(configFile.getLowThreshold());
				settings.setMinLevel(configFile.getMinLevel());
				settings.setMaxLevel(configFile.getMaxLevel());
				settings.setBaudRate(configFile.getBaudRate());
				settings.setPreambleFactor(configFile.getPreambleFactor());
				settings.setApmBase(configFile.getApmBase());
			
				settings.setShuttleChannel(configFile.getShuttleChannel());
				configFile.getForceHeadsetPlug();
				settings.setPowerUpWhenSwipe(configFile.getPowerUpWhenSwipe());
				settings.setPowerUpBeforeCommand(configFile.getPowerUpBeforeCommand());
				settings.setVolumeAdjust(configFile.getVolumeAdjust());
				settings.setReaderType((short)0);
				
				settings.setReverseAudioEvents(configFile.getReverseAudioEvents());
				
				return true;
			}
			else
			{
				return false;
			}
		}
	}
	
	/**
	 * Reports onNotSupported(2) on any failure. When the file loads but has no entry for this
	 * device, it also calls isSupported(4).
	 */
	private boolean loadConfigFile(String path)
	{
		boolean result = false;
		
		if (ByteUtil.fileExists(path))
		{
			// The file is loaded once here and read again by the load below before applyConfig
			// searches it.
			result = parseConfigFile(path);
		}
		
		if (result)
		{
			if (configFile == null)
			{
				configFile = new ConfigFile();
			}
			
			configFile.load(path);
			
			if (applyConfig(manufacturer, model))
			{
				result = true;
			}
			else
			{
                callback.onNotSupported(2);		
				callback.isSupported(4);
				result = false;
			}
		}
		else
		{
            callback.onNotSupported(2);		
			result = false;
		}
		
		return result;
	}
	
	public final void setMajorVersion(int version)
	{
		this.majorVersion = version;
	}
	
	public final void setMinorVersion(int version)
	{
		this.minorVersion = version;
	}
}
