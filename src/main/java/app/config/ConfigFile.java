package app.config;

import app.reader.ByteUtil;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the reader config XML: a root element with a "major.minor.patch" version attribute and
 * one device element per phone, whose attributes hold that phone's settings. The latest config is
 * the one that ships with the library.
 */
public final class ConfigFile {
	private static final String BUNDLED_CONFIG = "com/valvonix/valvonix.xml";

	private Element root = null;
	private Element device = null;
	private int majorVersion = 0;
	private int minorVersion = 0;
	private int patchVersion = 0;

	/**
	 * A file that cannot be read or parsed leaves no devices and version 0.0.0.
	 */
	public final void load(String path) {
		root = null;
		device = null;
		majorVersion = 0;
		minorVersion = 0;
		patchVersion = 0;
		try {
			InputStream in = new FileInputStream(path);
			try {
				root = parse(in);
			} finally {
				in.close();
			}
			String[] version = root.getAttribute("version").split("\\.");
			majorVersion = Integer.parseInt(version[0]);
			minorVersion = Integer.parseInt(version[1]);
			patchVersion = Integer.parseInt(version[2]);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static Element parse(InputStream in) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
	}

	public final int getMajorVersion() {
		return majorVersion;
	}

	public final int getMinorVersion() {
		return minorVersion;
	}

	public final int getPatchVersion() {
		return patchVersion;
	}

	/**
	 * Selects the entry with exactly this manufacturer and model, whose settings the getters then
	 * return. The third argument is not used; callers pass null.
	 */
	public final boolean findDevice(String manufacturer, String model, String unused) {
		device = null;
		if (root == null) {
			return false;
		}
		NodeList devices = root.getElementsByTagName("device");
		for (int i = 0; i < devices.getLength(); i++) {
			Element entry = (Element) devices.item(i);
			if (entry.getAttribute("manufacturer").equals(manufacturer) && entry.getAttribute("model").equals(model)) {
				device = entry;
				return true;
			}
		}
		return false;
	}

	private int value(String name) {
		String text = device.getAttribute(name).trim();
		return text.length() == 0 ? 0 : Integer.parseInt(text);
	}

	public final int getInputFrequency() {
		return value("inputFrequency");
	}

	public final int getOutputFrequency() {
		return value("outputFrequency");
	}

	public final int getRecordBufferSize() {
		return value("recordBufferSize");
	}

	public final int getReadBufferSize() {
		return value("readBufferSize");
	}

	public final int getWaveDirection() {
		return value("waveDirection");
	}

	public final int getHighThreshold() {
		return value("highThreshold");
	}

	public final int getLowThreshold() {
		return value("lowThreshold");
	}

	public final int getMinLevel() {
		return value("minLevel");
	}

	public final int getMaxLevel() {
		return value("maxLevel");
	}

	public final int getBaudRate() {
		return value("baudRate");
	}

	public final int getPreambleFactor() {
		return value("preambleFactor");
	}

	public final int getApmBase() {
		return value("apmBase");
	}

	public final int getShuttleChannel() {
		return value("shuttleChannel");
	}

	public final int getForceHeadsetPlug() {
		return value("forceHeadsetPlug");
	}

	public final int getPowerUpWhenSwipe() {
		return value("powerUpWhenSwipe");
	}

	public final int getPowerUpBeforeCommand() {
		return value("powerUpBeforeCommand");
	}

	public final int getVolumeAdjust() {
		return value("volumeAdjust");
	}

	public final int getReverseAudioEvents() {
		return value("reverseAudioEvents");
	}

	/**
	 * The version string of the config bundled with the library, or null if it cannot be read.
	 */
	public static String getLatestVersion() {
		try {
			InputStream in = ConfigFile.class.getClassLoader().getResourceAsStream(BUNDLED_CONFIG);
			try {
				return parse(in).getAttribute("version");
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Writes the bundled config to path when it is the given version.
	 */
	public static boolean updateConfigFile(String version, String path) {
		if (!version.equals(getLatestVersion())) {
			return false;
		}
		try {
			ByteUtil.copy(ConfigFile.class.getClassLoader().getResourceAsStream(BUNDLED_CONFIG), path);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
