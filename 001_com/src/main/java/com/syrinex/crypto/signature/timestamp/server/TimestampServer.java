/*
 * Wraps each timestamp-service operation in the same way. Each public method logs entry, hands the
 * work to a protected abstract do-method that a subclass implements, and logs exit in a finally
 * block, so exit is recorded whether the call returns or throws. Checked exceptions named in a
 * method's throws clause are rethrown unchanged. Any other Exception, runtime ones included, is
 * turned into an IllegalStateException through buildIllegalStateException and logged as thrown
 * before it propagates. No state is kept here: subclasses supply the service name, partner name,
 * responder list and the three kinds of activation request.
 */
package com.syrinex.crypto.signature.timestamp.server;

import com.pelravex.common.GenericBase;
import com.syrinex.crypto.certificate.data.CertificateChain;
import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.exception.CommunicationException;
import com.syrinex.crypto.signature.timestamp.TimestampService;
import com.syrinex.crypto.signature.timestamp.data.TimestampResponder;

import java.io.IOException;
import java.io.InputStream;
import java.security.UnrecoverableKeyException;

public abstract class TimestampServer extends GenericBase implements TimestampService
{

  public TimestampServer()
  {
    super();
  }

  public String getServiceName()
  {
    String methodName = "getServiceName";
    getLogger().entering(getClass().getName(), methodName);
    // Exit is logged with this value, which is still null when doGetServiceName threw.
    String result = null;
    try
    {
      result = doGetServiceName();
    }
    catch (Exception ex)
    {
      // Any Exception from the subclass, even an IllegalStateException it threw itself, is wrapped
      // here, so callers see such failures only as IllegalStateException; Errors are not caught
      // and pass through unwrapped.
      IllegalStateException illEx = buildIllegalStateException(ex);
      getLogger().throwing(getClass().getName(), methodName, illEx);
      throw illEx;
    }
    finally
    {
      getLogger().exiting(getClass().getName(), methodName, result);
    }
    return result;
  }

  protected abstract String doGetServiceName();

  /**
   * Same entry, wrapping and exit logging as getServiceName, applied to doGetPartnerName.
   */
  public String getPartnerName()
  {
    String methodName = "getPartnerName";
    getLogger().entering(getClass().getName(), methodName);
    String result = null;
    try
    {
      result = doGetPartnerName();
    }
    catch (Exception ex)
    {
      IllegalStateException illEx = buildIllegalStateException(ex);
      getLogger().throwing(getClass().getName(), methodName, illEx);
      throw illEx;
    }
    finally
    {
      getLogger().exiting(getClass().getName(), methodName, result);
    }
    return result;
  }

  protected abstract String doGetPartnerName();

  public TimestampResponder[] getResponders() throws CommunicationException
  {
    String methodName = "getResponders";
    getLogger().entering(getClass().getName(), methodName);
    TimestampResponder[] result = null;
    try
    {
      result = doGetResponders();
    }
    catch (CommunicationException commEx)
    {
      // CommunicationException goes out as is and, unlike the wrapped case, is not logged as
      // thrown; the finally block still logs exit with a null result.
      throw commEx;
    }
    catch (Exception ex)
    {
      IllegalStateException illEx = buildIllegalStateException(ex);
      getLogger().throwing(getClass().getName(), methodName, illEx);
      throw illEx;
    }
    finally
    {
      getLogger().exiting(getClass().getName(), methodName, result);
    }
    return result;
  }

  /**
   * Implementations signal communication failures with CommunicationException; any other exception
   * they throw reaches callers of getResponders as IllegalStateException.
   */
  protected abstract TimestampResponder[] doGetResponders() throws CommunicationException;

  public void askForActivation(PrivateKeyCertificateChain privKey, char[] password) throws UnrecoverableKeyException, CommunicationException
  {
    String methodName = "askForActivation";
    // The logged parameters carry a fixed placeholder char array in place of the caller's
    // password, so the real password array goes only to doAskForActivation and not to the logger.
    Object[] params =
    {
      privKey, "password".toCharArray()
    };
    getLogger().entering(getClass().getName(), methodName, params);
    try
    {
      doAskForActivation(privKey, password);
    }
    catch (UnrecoverableKeyException ukex)
    {
      // Both declared checked exceptions are rethrown unchanged, so callers can tell a key that
      // cannot be recovered apart from a communication failure.
      throw ukex;
    }
    catch (CommunicationException commEx)
    {
      throw commEx;
    }
    catch (Exception ex)
    {
      IllegalStateException illEx = buildIllegalStateException(ex);
      getLogger().throwing(getClass().getName(), methodName, illEx);
      throw illEx;
    }
    finally
    {
      // The method returns nothing, so exit is logged without a result.
      getLogger().exiting(getClass().getName(), methodName);
    }
  }

  protected abstract void doAskForActivation(PrivateKeyCertificateChain privKey, char[] password) throws UnrecoverableKeyException, CommunicationException;

  /**
   * Same flow as the two-argument overload, with IOException from the document also passed through
   * unchanged; the stream and document name are logged as given, with only the password replaced.
   */
  public void askForActivation(PrivateKeyCertificateChain privKey, char[] password, InputStream document, String docName) throws UnrecoverableKeyException, CommunicationException, IOException
  {
    String methodName = "askForActivation";
    Object[] params =
    {
      privKey, "password".toCharArray(), document, docName
    };
    getLogger().entering(getClass().getName(), methodName, params);
    try
    {
      doAskForActivation(privKey, password, document, docName);
    }
    catch (UnrecoverableKeyException ukex)
    {
      throw ukex;
    }
    catch (CommunicationException commEx)
    {
      throw commEx;
    }
    catch (IOException ioEx)
    {
      throw ioEx;
    }
    catch (Exception ex)
    {
      IllegalStateException illEx = buildIllegalStateException(ex);
      getLogger().throwing(getClass().getName(), methodName, illEx);
      throw illEx;
    }
    finally
    {
      getLogger().exiting(getClass().getName(), methodName);
    }
  }

  protected abstract void doAskForActivation(PrivateKeyCertificateChain privKey, char[] password, InputStream document, String docName) throws UnrecoverableKeyException, CommunicationException, IOException;

  /**
   * Adds a recipient certificate chain to the request; exception handling and logging match the
   * document overload.
   */
  public void askForActivation(PrivateKeyCertificateChain privKey, char[] password, CertificateChain recipient, InputStream document, String docName) throws UnrecoverableKeyException, CommunicationException, IOException
  {
    String methodName = "askForActivation";
    Object[] params =
    {
      privKey, "password".toCharArray(), recipient, document, docName
    };
    getLogger().entering(getClass().getName(), methodName, params);
    try
    {
      doAskForActivation(privKey, password, recipient, document, docName);
    }
    catch (UnrecoverableKeyException ukex)
    {
      throw ukex;
    }
    catch (CommunicationException commEx)
    {
      throw commEx;
    }
    catch (IOException ioEx)
    {
      throw ioEx;
    }
    catch (Exception ex)
    {
      IllegalStateException illEx = buildIllegalStateException(ex);
      getLogger().throwing(getClass().getName(), methodName, illEx);
      throw illEx;
    }
    finally
    {
      getLogger().exiting(getClass().getName(), methodName);
    }
  }

  protected abstract void doAskForActivation(PrivateKeyCertificateChain privKey, char[] password, CertificateChain recipient, InputStream document, String docName) throws UnrecoverableKeyException, CommunicationException, IOException;
}
