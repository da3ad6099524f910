/*
 * Wraps each CA store service call with entering, exiting and throwing log records, and hands the
 * real work to abstract hooks that subclasses implement. Each public method logs entry, delegates
 * to its hook, and logs exit in a finally block, so the exit record is written even when an
 * exception escapes. Unexpected exceptions reach callers as unchecked IllegalStateException.
 */
package com.syrinex.crypto.certificate.ca.server;

import com.pelravex.common.GenericBase;
import com.syrinex.crypto.certificate.ca.CACertificateStoreService;
import com.syrinex.crypto.certificate.ca.exception.ChainValidityException;
import com.syrinex.crypto.certificate.data.CertificateChain;

import java.security.KeyStoreException;

public abstract class CACertificateStoreServer extends GenericBase implements CACertificateStoreService {
	public CertificateChain[] getRoots () {
        final String methodName = "getRoots";
        getLogger().entering(getClass().getName(),methodName);

        // result stays null if doGetRoots throws, so the exiting record then logs null.
        CertificateChain[] result = null;

        try {
        	result = doGetRoots();
        }catch (Exception ex) {
        	// Any failure from the hook, including a KeyStoreException, becomes an unchecked
        	// IllegalStateException built by the inherited helper, so getRoots declares no checked
        	// exception.
        	IllegalStateException illEx = buildIllegalStateException(ex);
            getLogger().throwing(getClass().getName(),methodName,illEx);
            throw illEx;
        }finally {
            getLogger().exiting(getClass().getName(),methodName,result);
        }

        return result;
	}
	
	protected abstract CertificateChain[] doGetRoots () throws KeyStoreException;
	
	public void checkChainValidity (CertificateChain certificateChain) throws ChainValidityException {
        final String methodName = "checkChainValidity";
        getLogger().entering(getClass().getName(),methodName,certificateChain);

        try {
        	doCheckChainValidity(certificateChain);
        }catch (ChainValidityException ex) {
        	getLogger().throwing(getClass().getName(),methodName,ex);
        	throw ex;
        }catch (Exception ex) {
        	IllegalStateException illEx = buildIllegalStateException(ex);
            getLogger().throwing(getClass().getName(),methodName,illEx);
            throw illEx;
        }finally {
            getLogger().exiting(getClass().getName(),methodName);
        }
	}
	
	protected abstract void doCheckChainValidity (CertificateChain certificateChain) throws ChainValidityException, KeyStoreException;
}
