/*
 * Wraps each server operation (starting, finishing, checking the connection, waiting for a
 * petition, answering one and taking a pending one) in a public method. Each method logs entry,
 * exit and any exception around an abstract do-method that a subclass supplies. An IOException
 * passes through unchanged, and any other exception, runtime ones included, is wrapped in a new
 * SevereException. This class keeps no state of its own, so any order of calls the operations need
 * is up to the subclass.
 */
package com.syrinex.crypto.web.identification.server;

import com.pelravex.common.GenericBase;
import com.pelravex.common.exception.SevereException;
import com.syrinex.crypto.web.identification.WebIdentificationService;
import com.syrinex.crypto.web.identification.data.Petition;

import java.io.IOException;

public abstract class WebIdentificationServer extends GenericBase
		implements WebIdentificationService {
	/**
	 * The port is logged as a string on entry. The finally block logs exit whether doStart returns
	 * or throws, so every entering record is paired with an exiting one.
	 */
	public void start(int port)
		throws IOException, SevereException {
		String methodName = "start";
		getLogger().entering(this.getClass().getName(), methodName,
			String.valueOf(port));

		try {
			this.doStart(port);
		} catch (java.io.IOException ex) {
			getLogger().throwing(this.getClass().getName(), methodName, ex);
			throw ex;
		} catch (Exception ex) {
			getLogger().throwing(this.getClass().getName(), methodName, ex);
			throw new SevereException(ex);
		} finally {
			getLogger().exiting(this.getClass().getName(), methodName);
		}
	}

	/**
	 * A runtime failure thrown by an implementation reaches the caller of start as a
	 * SevereException, not as itself.
	 */
	public abstract void doStart(int port)
		throws IOException, SevereException;

	public void start()
		throws IOException, SevereException {
		// Starts on the fixed default port 8888.
		this.start(8888);
	}

	public void finish()
		throws IOException, SevereException {
		String methodName = "finish";
		getLogger().entering(this.getClass().getName(), methodName, "");

		try {
			this.doFinish();
		} catch (java.io.IOException ex) {
			getLogger().throwing(this.getClass().getName(), methodName, ex);
			throw ex;
		} catch (Exception ex) {
			getLogger().throwing(this.getClass().getName(), methodName, ex);
			throw new SevereException(ex);
		} finally {
			getLogger().exiting(this.getClass().getName(), methodName);
		}
	}

	public abstract void doFinish()
		throws IOException, SevereException;

	public boolean isConnected()
		throws IOException, SevereException {
		String methodName = "isConnected";
		getLogger().entering(this.getClass().getName(), methodName, "");

		// The false start value is never returned on failure, because every exception from
		// doisConnected is rethrown.
		boolean result = false;

		try {
			result = this.doisConnected();
		} catch (java.io.IOException ex) {
			getLogger().throwing(this.getClass().getName(), methodName, ex);
			throw ex;
		} catch (Exception ex) {
			getLogger().throwing(this.getClass().getName(), methodName, ex);
			throw new SevereException(ex);
		} finally {
			getLogger().exiting(this.getClass().getName(), methodName);
		}

		return result;
	}

	public abstract boolean doisConnected()
		throws IOException, SevereException;

	public Petition waitForPetition()
		throws IOException, SevereException {
		String methodName = "waitForPetition";
		getLogger().entering(this.getClass().getName(), methodName, "");

		// The result may be null when the subclass yields no petition; a null is passed on as it
		// is.
		Petition result = null;

		try {
			result = this.doWaitForPetition();
		} catch (java.io.IOException ex) {
			getLogger().throwing(this.getClass().getName(), methodName, ex);
			throw ex;
		} catch (Exception ex) {
			getLogger().throwing(this.getClass().getName(), methodName, ex);
			throw new SevereException(ex);
		} finally {
			getLogger().exiting(this.getClass().getName(), methodName);
		}

		return result;
	}

	public abstract Petition doWaitForPetition()
		throws IOException, SevereException;

	public void processPetition(Petition petition, String identification)
		throws IOException, SevereException {
		String methodName = "processPetition";
		// Both arguments go to the logger as one parameter array, so one entering record shows the
		// petition together with the identification.
		Object[] params = new Object[] { petition, identification };
		getLogger().entering(this.getClass().getName(), methodName, params);

		try {
			this.doProcessPetition(petition, identification);
		} catch (java.io.IOException ex) {
			getLogger().throwing(this.getClass().getName(), methodName, ex);
			throw ex;
		} catch (Exception ex) {
			getLogger().throwing(this.getClass().getName(), methodName, ex);
			throw new SevereException(ex);
		} finally {
			getLogger().exiting(this.getClass().getName(), methodName);
		}
	}

	public abstract void doProcessPetition(Petition petition,
		String identification)
		throws IOException, SevereException;

	public Petition getPendentPetition()
		throws IOException, SevereException {
		String methodName = "getPendentPetition";
		getLogger().entering(this.getClass().getName(), methodName, "");

		Petition result = null;

		try {
			// Unlike the other wrappers, this one also logs at finest just before and after the
			// call, which separates time spent inside doGetPendentPetition from the wrapping.
			getLogger().finest("llama a doGetPendentPetition");
			result = this.doGetPendentPetition();
			getLogger().finest("ha llamado a doGetPendentPetition");
		} catch (java.io.IOException ex) {
			getLogger().throwing(this.getClass().getName(), methodName, ex);
			throw ex;
		} catch (Exception ex) {
			getLogger().throwing(this.getClass().getName(), methodName, ex);
			throw new SevereException(ex);
		} finally {
			getLogger().exiting(this.getClass().getName(), methodName);
		}

		return result;
	}

	public abstract Petition doGetPendentPetition()
		throws IOException, SevereException;
}
