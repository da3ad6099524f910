/*
 * Each public operation is a template method: it logs entry, calls an abstract do-method that a
 * subclass supplies, and logs exit in a finally block, so exit is logged on success and on failure
 * alike.
 */
package com.syrinex.crypto.certificate.ca.server;

import com.pelravex.common.GenericBase;
import com.syrinex.crypto.certificate.ca.CACertificateStoreService;
import com.syrinex.crypto.certificate.ca.exception.ChainValidityException;
import com.syrinex.crypto.certificate.data.CertificateChain;

import java.security.KeyStoreException;

/**
 * Base CA certificate store: wraps the store operations with logging and converts unexpected
 * exceptions into IllegalStateException.
 */
public abstract class CACertificateStoreServer extends GenericBase implements
                CACertificateStoreService {

    public CACertificateStoreServer() {
        super();
    }

    // Implementation methods

    @Override
    public CertificateChain[] getRoots() {
        String methodName = "getRoots";
        getLogger().entering(this.getClass().getName(), methodName);
        CertificateChain[] result = null;
        try {
            // A KeyStoreException or runtime exception from the subclass is logged here and
            // rethrown as IllegalStateException.
            result = doGetRoots();
        } catch (Exception ex) {
            IllegalStateException illEx = buildIllegalStateException(ex);
            getLogger().throwing(this.getClass().getName(), methodName, illEx);
            throw illEx;
        } finally {
            // Also runs on failure, when result is still null, so null is what gets logged.
            getLogger().exiting(this.getClass().getName(), methodName, result);
        }
        return result;
    }

    /**
     * Subclasses return the root chains they know; getRoots wraps any KeyStoreException.
     */
    protected abstract CertificateChain[] doGetRoots() throws KeyStoreException;

    public void checkChainValidity(CertificateChain chain) throws ChainValidityException {
        String methodName = "checkChainValidity";
        getLogger().entering(this.getClass().getName(), methodName, chain);
        try {
            doCheckChainValidity(chain);
        } catch (ChainValidityException ex) {
            getLogger().throwing(this.getClass().getName(), methodName, ex);
            throw ex;
        } catch (Exception ex) {
            IllegalStateException illEx = buildIllegalStateException(ex);
            getLogger().throwing(this.getClass().getName(), methodName, illEx);
            throw illEx;
        } finally {
            getLogger().exiting(this.getClass().getName(), methodName);
        }
    }

    protected abstract void doCheckChainValidity(CertificateChain chain)
                    throws ChainValidityException, KeyStoreException;

}
