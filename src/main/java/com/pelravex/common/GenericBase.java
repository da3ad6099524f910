/*
 * Gives subclasses the shared logger and typed lookups into the shared properties bundle, and logs
 * each value read at finest level.
 */
package com.pelravex.common;

import com.pelravex.utils.ResourceUtils;

import java.util.ResourceBundle;
import java.util.logging.Logger;

/**
 * Base class giving simplified access to the logger and properties resources.
 * */
public class GenericBase {

	/**
	 * Read once at construction; the getters below fetch the bundle anew on each call rather than
	 * using this field.
	 */
	protected ResourceBundle props = ResourceUtils.getProperties();
	
	protected Logger getLogger() {
		return ResourceUtils.getLogger();
	}
	
	protected String getStringProp(String name) {
		// ResourceBundle.getString throws MissingResourceException when the key is absent.
		String property = ResourceUtils.getProperties().getString(name);
		getLogger().finest("Getting property "+name+" with value ["+property+"]");
		return property;
	}
	
	protected long getLongProp(String name) {
		String sproperty = ResourceUtils.getProperties().getString(name);
		// A value such as "12a", or one beyond the long range, throws NumberFormatException.
		long lproperty = Long.parseLong(sproperty);
		getLogger().finest("Getting property "+name+" with value ["+lproperty+"]");
		return lproperty;
	}
	
	protected int getIntProp(String name) {
		String sproperty = ResourceUtils.getProperties().getString(name);
		int iproperty = Integer.parseInt(sproperty);
		getLogger().finest("Getting property "+name+" with value ["+iproperty+"]");
		return iproperty;		
	}
	
	protected String getAbsolutePathProp(String name){
		String property = ResourceUtils.getAbsolutePathProperty(name);
		getLogger().finest("Getting property "+name+" with value ["+property+"]");
		return property;
	}

	protected IllegalStateException buildIllegalStateException(Exception ex) {
		IllegalStateException illEx = new IllegalStateException();
		// The no-argument constructor leaves the cause unset, so it is attached here; the result
		// has no message of its own.
		illEx.initCause(ex);
		return illEx;
	}
}
