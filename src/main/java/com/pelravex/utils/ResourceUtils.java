package com.pelravex.utils;

import java.io.File;
import java.util.ResourceBundle;
import java.util.logging.Logger;

/**
 * Access to the library's logger, its settings bundle and the files of its install folder.
 * */
public class ResourceUtils {

	/** Name of the settings bundle, crypto.properties on the classpath. */
	private static final String PROPERTIES_BUNDLE = "crypto";

	/** System property naming the install folder; the setting install.dir is used without it. */
	private static final String HOME_PROPERTY = "crypto.home";

	private static final Logger logger = Logger.getLogger("com.syrinex.crypto");

	public static Logger getLogger() {
		return logger;
	}

	public static ResourceBundle getProperties() {
		return ResourceBundle.getBundle(PROPERTIES_BUNDLE);
	}

	/**
	 * Resolves a path against the install folder; an absolute path is returned as it is.
	 * */
	public static String getAbsolutePath(String path) {
		if (new File(path).isAbsolute()) {
			return path;
		}
		return new File(getInstallDir(), path).getAbsolutePath();
	}

	/**
	 * Reads a setting that holds a path and resolves it against the install folder.
	 * */
	public static String getAbsolutePathProperty(String name) {
		return getAbsolutePath(getProperties().getString(name));
	}

	private static String getInstallDir() {
		String home = System.getProperty(HOME_PROPERTY);
		if (home == null && getProperties().containsKey("install.dir")) {
			home = getProperties().getString("install.dir");
		}
		return home != null && home.length() > 0 ? home : System.getProperty("user.dir");
	}
}
