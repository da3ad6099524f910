package com.syrinex.crypto;

/**
 * Container of different static information about this library.
 * 
 */
public class LibraryInfo {
    /**
     * Vendor of the library implement.
     */
    public static final String VENDOR = "Acme Corporation";
    /**
     * Name of the library implement.
     */
    public static final String NAME = "Acme SLC API";
    /**
     * Version of the library implement.
     */
    public static final String VERSION = "3.2";
}
