/*
 * Wraps a byte payload in a Bouncy Castle CMSProcessableByteArray, built from a stream, an array
 * or an existing wrapper, and hands back either the raw bytes or the wrapper.
 */
package com.syrinex.crypto.signature.content.data.impl;

import com.syrinex.crypto.signature.content.data.CMSContent;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.cms.CMSProcessableByteArray;

public class CMSContentImpl implements CMSContent {

	CMSProcessableByteArray cmsProcessable;
	
	public CMSContentImpl (InputStream in) throws IOException{
		// IOUtils reads the whole stream into memory before wrapping it, and leaves the stream
		// open for the caller to close.
		byte[] data = IOUtils.toByteArray(in);
		cmsProcessable = new CMSProcessableByteArray(data);
	}
	
	public CMSContentImpl (byte[] data){
		cmsProcessable = new CMSProcessableByteArray(data);
	}

	public CMSContentImpl (CMSProcessableByteArray cmsProcessable){
		this.cmsProcessable = cmsProcessable;
	}

	public byte[] getBytes() {
		// The cast relies on the wrapper holding a byte array, which each constructor here
		// ensures.
		return (byte[])cmsProcessable.getContent();
	}

	public CMSProcessableByteArray getCMSProcesableByteArray() {
		return cmsProcessable;
	}
}
