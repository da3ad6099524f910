/*
 * Declares an empty class with no fields or methods.
 */
package com.syrinex.crypto.signature.content.data.impl;

public class XMLDSigContentImpl {}
