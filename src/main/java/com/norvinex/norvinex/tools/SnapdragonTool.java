/*
 * Detects a Snapdragon chipset and caches the answer for the process. It searches the cpuinfo
 * Hardware line, Build.HARDWARE and Build.BOARD for a chip model, and falls back to vendor
 * keywords.
 */
package com.norvinex.norvinex.tools;

import android.os.Build;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tells whether the device runs on a Qualcomm Snapdragon chipset, and which one.
 */
public final class SnapdragonTool {

	private static final String NONE = "none";
	/**
	 * A family prefix followed by a 3- or 4-digit number with an optional suffix, with an optional
	 * space or dash between; "MSM 8960" gives the groups MSM and 8960.
	 */
	private static final Pattern CHIP = Pattern.compile("\\b(MSM|APQ|QSD|MPQ|SDM|SM)\\s*-?\\s*(\\d{3,4}\\w*)");

	private static String sType = null;

	private SnapdragonTool() { }

	public static boolean hasSnapdragonChipset() {
		return !NONE.equals(getSnapdragonType());
	}

	/**
	 * @return the chip model such as "MSM8960", "qualcomm" when the model is unknown, or "none"
	 */
	public static synchronized String getSnapdragonType() {
		if (sType == null) {
			// Upper-casing with Locale.US keeps matching stable in locales whose case rules change
			// letters, such as Turkish.
			String hw = (readHardware() + " " + Build.HARDWARE + " " + Build.BOARD).toUpperCase(Locale.US);
			Matcher m = CHIP.matcher(hw);
			// Joining the two groups drops the separator, so "APQ-8064" is stored as "APQ8064".
			if (m.find())
				sType = m.group(1) + m.group(2);
			else if (hw.contains("QCOM") || hw.contains("QUALCOMM") || hw.contains("SNAPDRAGON"))
				sType = "qualcomm";
			else
				sType = NONE;
		}
		return sType;
	}

	/**
	 * The "Hardware" line of /proc/cpuinfo, or an empty string.
	 */
	private static String readHardware() {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader("/proc/cpuinfo"));
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("Hardware"))
					return line.substring(line.indexOf(':') + 1).trim();
			}
		} catch (IOException e) {
		} finally {
			if (reader != null) {
				try { reader.close(); } catch (IOException e) { }
			}
		}
		// With no Hardware line, or a failed read, the Build fields alone decide.
		return "";
	}
}
