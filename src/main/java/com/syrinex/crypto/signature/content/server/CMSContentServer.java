/*
 * Gives buildCMSContent a fixed shape. It logs entry, delegates to the subclass hook
 * doBuildCMSContent, and turns any exception into the IllegalStateException from
 * buildIllegalStateException, logging that throw. Exit is always logged with the result.
 */
package com.syrinex.crypto.signature.content.server;

import com.pelravex.common.GenericBase;
import com.syrinex.crypto.signature.content.CMSContentService;
import com.syrinex.crypto.signature.content.data.CMSContent;

public abstract class CMSContentServer 
	extends GenericBase
	implements CMSContentService {

	/**
	 * @see com.syrinex.crypto.signature.content.CMSContentService#buildCMSContent(byte[])
	 */
	public CMSContent buildCMSContent(byte[] data) {
		String methodName = "buildCMSContent";
		getLogger().entering(getClass().getName(), methodName, data);
		// Starts null so the finally block can still log a result when the hook throws.
		CMSContent result = null;
		try{
			result = doBuildCMSContent(data);
		}catch (Exception ex){
			IllegalStateException illEx = buildIllegalStateException(ex);
			getLogger().throwing(getClass().getName(), methodName, illEx);
			throw illEx;
		}finally{
			// Runs on both paths, so a failed call logs exit with a null result.
			getLogger().exiting(getClass().getName(), methodName, result);
		}
		return result;
	}

	/**
	 * Subclass hook holding the real work; any exception it throws reaches callers only as
	 * IllegalStateException.
	 */
	protected abstract CMSContent doBuildCMSContent (byte[] data);
}
