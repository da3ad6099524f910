/*
 * Serves as a base for timestamp services, where each public TimestampService method forwards to a
 * protected abstract do* method that subclasses implement. getServiceName, getPartnerName and the
 * three askForActivation overloads wrap that call in entering/exiting log records. They rethrow
 * their declared checked exceptions unchanged and convert any other exception through
 * buildIllegalStateException into a logged IllegalStateException. getResponders and both
 * getSuscriptionInfo overloads forward directly, with no logging or wrapping, so their exceptions
 * pass through untouched.
 */
package com.syrinex.crypto.signature.timestamp.server;

import com.pelravex.common.GenericBase;
import com.syrinex.crypto.certificate.data.CertificateChain;
import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.exception.AuthorizationException;
import com.syrinex.crypto.exception.CommunicationException;
import com.syrinex.crypto.signature.timestamp.TimestampService;
import com.syrinex.crypto.signature.timestamp.data.TimestampResponder;
import com.syrinex.crypto.signature.timestamp.data.TimestampSuscriptionInfo;

import java.io.IOException;
import java.io.InputStream;
import java.security.UnrecoverableKeyException;

public abstract class TimestampServer extends GenericBase implements TimestampService
{
	/**
	 * The finally block logs the exit even when the call fails, in which case the result recorded
	 * is still null.
	 */
	public String getServiceName()
	{
		String methodName = "getServiceName";
		getLogger().entering(this.getClass().getName(), methodName);
		String result = null;
		try
		{
			result = doGetServiceName();
		}
		catch(Exception ex)
		{
			// Because the catch is on Exception, runtime exceptions from the subclass are wrapped
			// as well, not only checked ones.
			IllegalStateException illEx = buildIllegalStateException(ex);
			getLogger().throwing(this.getClass().getName(), methodName, illEx);
			throw illEx;
		}
		finally
		{
			getLogger().exiting(this.getClass().getName(), methodName, result);
		}
		return result;
	}
	/**
	 * HttpURLConnTimestampResponder URL-encodes the value returned here into each request's query
	 * string, so it is expected to be non-null.
	 */
	protected abstract String doGetServiceName();
	
	public String getPartnerName()
	{
		String methodName = "getPartnerName";
		getLogger().entering(this.getClass().getName(), methodName);
		String result = null;
		try
		{
			result = doGetPartnerName();
		}
		catch(Exception ex)
		{
			IllegalStateException illEx = buildIllegalStateException(ex);
			getLogger().throwing(this.getClass().getName(), methodName, illEx);
			throw illEx;
		}
		finally
		{
			getLogger().exiting(this.getClass().getName(), methodName, result);
		}
		return result;
	}
	protected abstract String doGetPartnerName();
	
	/**
	 * Forwards with no logging, so a CommunicationException or any unchecked exception from the
	 * subclass reaches the caller as thrown.
	 */
	public TimestampResponder[] getResponders() throws CommunicationException
	{
		return doGetResponders();
	}
	protected abstract TimestampResponder[] doGetResponders() throws CommunicationException;
	public void askForActivation(PrivateKeyCertificateChain privKey, char[] password) throws UnrecoverableKeyException, CommunicationException
	{
		String methodName = "askForActivation";
		// The caller's password array is not placed in the logged parameters; a fixed literal
		// array is logged in its position.
		Object[] params = {privKey, "password".toCharArray()};
		getLogger().entering(this.getClass().getName(), methodName, params);
		try
		{
			doAskForActivation(privKey, password);
		}
		catch(UnrecoverableKeyException ukex)
		{
			// The specific catches come before the generic one so that declared exceptions reach
			// the caller as they are. These rethrows skip the throwing log record and leave only
			// the exiting record.
			throw ukex;
		}
		catch(CommunicationException commEx)
		{
			throw commEx;
		}
		catch(Exception ex)
		{
			IllegalStateException illEx = buildIllegalStateException(ex);
			getLogger().throwing(this.getClass().getName(), methodName, illEx);
			throw illEx;
		}
		finally
	    {
			getLogger().exiting(this.getClass().getName(), methodName);
		}
		
	}
	protected abstract void doAskForActivation(PrivateKeyCertificateChain privKey, char[] password) throws UnrecoverableKeyException, CommunicationException;
	/**
	 * Works like the certificate-only overload and adds a document with its name. IOException, for
	 * example from reading the document, is also passed through unchanged.
	 */
	public void askForActivation(PrivateKeyCertificateChain privKey, char[] password, InputStream document, String docName) throws UnrecoverableKeyException, CommunicationException, IOException
	{
		String methodName = "askForActivation";
		Object[] params = {privKey, "password".toCharArray(), document, docName};
		getLogger().entering(this.getClass().getName(), methodName, params);
		try
		{
			doAskForActivation(privKey, password, document, docName);
		}
		catch(UnrecoverableKeyException ukex)
		{
			throw ukex;
		}
		catch(CommunicationException commEx)
		{
			throw commEx;
		}
		catch(IOException ioEx)
		{
			throw ioEx;
		}
		catch(Exception ex)
		{
			IllegalStateException illEx = buildIllegalStateException(ex);
			getLogger().throwing(this.getClass().getName(), methodName, illEx);
			throw illEx;
		}
		finally
	    {
			getLogger().exiting(this.getClass().getName(), methodName);
		}
		
	}
	protected abstract void doAskForActivation(PrivateKeyCertificateChain privKey, char[] password, InputStream document, String docName) throws UnrecoverableKeyException, CommunicationException, IOException;
	/**
	 * Also takes a recipient certificate chain; exception handling matches the other two
	 * overloads.
	 */
	public void askForActivation(PrivateKeyCertificateChain privKey, char[] password, CertificateChain recipient, InputStream document, String docName) throws UnrecoverableKeyException, CommunicationException, IOException
	{
		String methodName = "askForActivation";
		Object[] params = {privKey, "password".toCharArray(), recipient, document, docName};
		getLogger().entering(this.getClass().getName(), methodName, params);
		try
		{
			doAskForActivation(privKey, password, recipient, document, docName);
		}
		catch(UnrecoverableKeyException ukex)
		{
			throw ukex;
		}
		catch(CommunicationException commEx)
		{
			throw commEx;
		}
		catch(IOException ioEx)
		{
			throw ioEx;
		}
		catch(Exception ex)
		{
			IllegalStateException illEx = buildIllegalStateException(ex);
			getLogger().throwing(this.getClass().getName(), methodName, illEx);
			throw illEx;
		}
		finally
	    {
			getLogger().exiting(this.getClass().getName(), methodName);
		}
		
	}
	protected abstract void doAskForActivation(PrivateKeyCertificateChain privKey, char[] password, CertificateChain recipient, InputStream document, String docName) throws UnrecoverableKeyException, CommunicationException, IOException;
	
	/**
	 * Forwards directly, so AuthorizationException and the other declared exceptions come straight
	 * from the subclass, without log records.
	 */
	public TimestampSuscriptionInfo getSuscriptionInfo(PrivateKeyCertificateChain privKey, char[] password)
			throws UnrecoverableKeyException, CommunicationException, AuthorizationException
	{
		return doGetSuscriptionInfo(privKey, password);
	}
	protected abstract TimestampSuscriptionInfo doGetSuscriptionInfo(PrivateKeyCertificateChain privKey, char[] password)
			throws UnrecoverableKeyException, CommunicationException, AuthorizationException;
	/**
	 * Username-based counterpart, which declares no UnrecoverableKeyException because no private
	 * key is involved.
	 */
	public TimestampSuscriptionInfo getSuscriptionInfo(String tsUsername, char[] password)
			throws CommunicationException, AuthorizationException
	{
		return doGetSuscriptionInfo(tsUsername, password);
	}
	protected abstract TimestampSuscriptionInfo doGetSuscriptionInfo(String tsUsername, char[] password)
			throws CommunicationException, AuthorizationException;
}
