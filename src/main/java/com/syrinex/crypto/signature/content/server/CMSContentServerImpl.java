/*
 * Supplies the concrete CMS content builder, which wraps the given bytes in a CMSContentImpl, plus
 * one lazily created shared instance of the service.
 */
package com.syrinex.crypto.signature.content.server;

import com.syrinex.crypto.signature.content.CMSContentService;
import com.syrinex.crypto.signature.content.data.CMSContent;
import com.syrinex.crypto.signature.content.data.impl.CMSContentImpl;

public class CMSContentServerImpl 
	extends CMSContentServer {

	private static CMSContentService cmsContentServiceInstance = null;

	/**
	 * Singleton CMSContentService implementation getter
	 *
	 * @return 	One instance of a CMSContentService implementation
	 */
	public synchronized static CMSContentService getCMSContentService(){
		// Synchronizing on the class makes the null check and creation one step, so concurrent
		// first calls still get a single instance.
		if (cmsContentServiceInstance == null){
			cmsContentServiceInstance = new CMSContentServerImpl();
		}

		return cmsContentServiceInstance;
	}

	/**
	 * @see com.syrinex.crypto.signature.content.server.CMSContentServer#doBuildCMSContent(byte[])
	 */
	protected CMSContent doBuildCMSContent(byte[] data) {
		// Called through buildCMSContent, so any failure here comes back to callers as
		// IllegalStateException.
		return new CMSContentImpl(data);
	}
}
