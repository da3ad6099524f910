package com.pelravex.utils;

/**
 * Registry of the library's services: the setting service.NAME names the class that implements
 * the service NAME, and a new instance of it is returned.
 * */
public class ServiceUtils {

	public static Object getService(String name) {
		String className = ResourceUtils.getProperties().getString("service." + name);
		try {
			return Class.forName(className).newInstance();
		} catch (Exception ex) {
			throw new IllegalStateException("Service " + name + " (" + className + ") not available", ex);
		}
	}
}
