/*
 * Wraps each operation of a signature service in a fixed frame of logging and exception handling,
 * so that a subclass writes only the protected abstract hooks. A call comes in through a public
 * method, which logs its arguments and runs its hook inside a try block. The exit record is
 * written in a finally block, so a failed call still logs both entry and exit. Three save methods
 * cast their SignedData to IOSignedData before their hook sees it, while the HTML export and
 * verify methods pass the interface type on unchanged. The class declares no fields, so the
 * wrappers add no state shared between calls.
 */
package com.syrinex.crypto.signature.server;

import com.pelravex.common.GenericBase;
import com.syrinex.crypto.exception.BadFormatException;
import com.syrinex.crypto.signature.SignatureService;
import com.syrinex.crypto.signature.content.data.Content;
import com.syrinex.crypto.signature.data.SignedData;
import com.syrinex.crypto.signature.data.impl.IOSignedData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.ParseException;

import javax.mail.MessagingException;
import javax.xml.transform.TransformerException;

/**
 * Every public method follows one pattern. It logs entry, delegates to the matching protected
 * abstract do* method, and logs exit. IOException, and BadFormatException where declared, pass
 * through unchanged. Any other exception is turned into an IllegalStateException by
 * buildIllegalStateException, logged as thrown, and rethrown. Subclasses supply only the do*
 * methods.
 */
public abstract class SignatureServer extends GenericBase implements SignatureService {
    /**
     * This overload declares no checked exception, so even an IOException from doInitSignedData
     * reaches callers wrapped as an IllegalStateException.
     */
    public SignedData initSignedData(Content content) {
        // All four initSignedData overloads use the same methodName. Their log records can
        // therefore be told apart only by the logged arguments, for example a Content object
        // versus a String file name.
        final String methodName = "initSignedData"; //$NON-NLS-1$
        getLogger().entering(getClass().getName(), methodName, content);
        // result starts as null because both the finally block and the return read it. Java
        // requires the variable to be definitely assigned before either of those reads.
        SignedData result = null;
        try {
            result = doInitSignedData(content);
        } catch (Exception ex) {
            // Runtime exceptions from the hook, such as a NullPointerException, are caught here as
            // well and go through buildIllegalStateException just as checked ones do.
            IllegalStateException illEx = buildIllegalStateException(ex);
            // The catch block runs before the finally block. A failed call therefore logs its
            // records in the order entering, throwing, then exiting.
            getLogger().throwing(getClass().getName(), methodName, illEx);
            throw illEx;
        } finally {
            // When an exception is thrown, the exit log shows null because result is assigned only
            // after doInitSignedData returns.
            getLogger().exiting(getClass().getName(), methodName, result);
        }
        // This line is reached only when the hook returned normally. A null from the hook is
        // returned as it is, since nothing here checks it.
        return result;
    }
    
    /**
     * Any IOException thrown here is wrapped by initSignedData(Content), while the other
     * initSignedData overloads pass it on unchanged.
     */
    protected abstract SignedData doInitSignedData(final Content content)
    throws IOException;
    
    /**
     * SignaturePDF.SignedPDFTest1 calls initSignedData(String) on a SignatureServerImpl and skips
     * all PDF output when the result is null. A hook that returns null instead of throwing
     * therefore produces no file there.
     */
    public SignedData initSignedData(String fileName)
    throws IOException {
        final String methodName = "initSignedData"; //$NON-NLS-1$
        getLogger().entering(getClass().getName(), methodName, fileName);
        SignedData result = null;
        try {
            result = doInitSignedData(fileName);
        } catch (IOException ex) {
            // The same exception object is rethrown, with no throwing record, so a passed-through
            // IOException shows in the log only as an exit with a null result. This clause must
            // come before the Exception clause, because Java rejects a catch for a subclass placed
            // after a catch for its superclass.
            throw ex;
        } catch (Exception ex) {
            IllegalStateException illEx = buildIllegalStateException(ex);
            getLogger().throwing(getClass().getName(), methodName, illEx);
            throw illEx;
        } finally {
            getLogger().exiting(getClass().getName(), methodName, result);
        }
        return result;
    }
    
    protected abstract SignedData doInitSignedData(final String fileName)
    throws IOException;
    
    public SignedData initSignedData(InputStream dataToSign, String name)
    throws IOException {
        final String methodName = "initSignedData"; //$NON-NLS-1$
        // Both arguments go into one Object[], so the logger records them as separate parameters
        // of a single entering record.
        getLogger().entering(getClass().getName(), methodName, new Object[] {
            dataToSign, name});
        SignedData result = null;
        try {
            // This wrapper does not read or close the stream. Consuming it and closing it are left
            // to the hook and the caller.
            result = doInitSignedData(dataToSign, name);
        } catch (IOException ex) {
            throw ex;
        } catch (Exception ex) {
            IllegalStateException illEx = buildIllegalStateException(ex);
            getLogger().throwing(getClass().getName(), methodName, illEx);
            throw illEx;
        } finally {
            getLogger().exiting(getClass().getName(), methodName, result);
        }
        return result;
    }
    
    protected abstract SignedData doInitSignedData(InputStream dataToSign, String name)
    throws IOException;
    
    public SignedData initSignedData(InputStream dataToSign, String name, String format)
    throws IOException {
        final String methodName = "initSignedData"; //$NON-NLS-1$
        getLogger().entering(getClass().getName(), methodName, new Object[] {
            dataToSign, name,
            format});
        SignedData result = null;
        try {
            // format is passed on unchecked, so rejecting a null or unknown value is up to the
            // hook. A rejection that is not an IOException reaches the caller as an
            // IllegalStateException.
            result = doInitSignedData(dataToSign, name, format);
        } catch (IOException ex) {
            throw ex;
        } catch (Exception ex) {
            IllegalStateException illEx = buildIllegalStateException(ex);
            getLogger().throwing(getClass().getName(), methodName, illEx);
            throw illEx;
        } finally {
            getLogger().exiting(getClass().getName(), methodName, result);
        }
        return result;
    }
    
    protected abstract SignedData doInitSignedData(InputStream dataToSign, String name, String format)
    throws IOException;
    
    /**
     * Writes the SignedData through doSaveSignedData, while saveSignatures and saveSignedContent
     * each go through a hook of their own. The wrapper itself neither flushes nor closes
     * signatureStream.
     */
    public void saveSignedData(SignedData signedData,
    OutputStream signatureStream)
    throws IOException {
        final String methodName = "saveSignedData"; //$NON-NLS-1$
        getLogger().entering(getClass().getName(), methodName, new Object[] {
            signedData, signatureStream});
        // A null signedData passes the cast below, because Java lets null be cast to any reference
        // type. A null therefore reaches the hook instead of failing in this method.
        try {
            // A SignedData that is not an IOSignedData fails this cast with ClassCastException,
            // which the generic clause turns into an IllegalStateException.
            doSaveSignedData((IOSignedData)signedData, signatureStream);
        } catch (IOException ex) {
            throw ex;
        } catch (Exception ex) {
            IllegalStateException illEx = buildIllegalStateException(ex);
            getLogger().throwing(getClass().getName(), methodName, illEx);
            throw illEx;
        } finally {
            getLogger().exiting(getClass().getName(), methodName);
        }
    }
    
    /**
     * Receives the object after the cast has already succeeded. An implementation can rely on the
     * IOSignedData type, since any other kind of SignedData was rejected before this call.
     */
    protected abstract void doSaveSignedData(IOSignedData signedData,
    OutputStream signatureStream)
    throws IOException;
    
    public void saveSignatures(SignedData signedData, OutputStream signatureStream)
    throws IOException {
        final String methodName = "saveSignatures"; //$NON-NLS-1$
        getLogger().entering(getClass().getName(), methodName, new Object[] {
            signedData, signatureStream});
        // SignaturePDF.SignedPDFTest1 passes a ByteArrayOutputStream here and then logs its bytes
        // as hex. Whatever doSaveSignatures writes is exactly what appears in that log line.
        try {
            // Follows the same cast rule as saveSignedData. Output goes only to the given stream,
            // and closing it is left to the caller and subclass.
            doSaveSignatures((IOSignedData)signedData, signatureStream);
        } catch (IOException ex) {
            throw ex;
        } catch (Exception ex) {
            IllegalStateException illEx = buildIllegalStateException(ex);
            getLogger().throwing(getClass().getName(), methodName, illEx);
            throw illEx;
        } finally {
            getLogger().exiting(getClass().getName(), methodName);
        }
    }
    
    protected abstract void doSaveSignatures(IOSignedData signedData, OutputStream signatureStream)
    throws IOException;
    
    /**
     * Unlike the initSignedData overloads, the exit log here omits the returned object.
     */
    public SignedData readSignedData(String fileName)
    throws IOException, BadFormatException {
        final String methodName = "readSignedData"; //$NON-NLS-1$
        getLogger().entering(getClass().getName(), methodName, fileName);
        SignedData result = null;
        try {
            result = doReadSignedData(fileName);
        } catch (IOException ex) {
            throw ex;
        } catch (BadFormatException ex) {
            // BadFormatException is rethrown without a throwing record, just like IOException.
            // This catch follows the IOException catch and the code compiles, so
            // BadFormatException cannot be a subclass of IOException.
            throw ex;
        } catch (Exception ex) {
            IllegalStateException illEx = buildIllegalStateException(ex);
            getLogger().throwing(getClass().getName(), methodName, illEx);
            throw illEx;
        } finally {
            getLogger().exiting(getClass().getName(), methodName);
        }
        return result;
    }
    
    /**
     * Both declared checked exceptions pass through readSignedData(String) without being wrapped.
     * Any other exception, unchecked ones included, goes through buildIllegalStateException.
     */
    protected abstract SignedData doReadSignedData(String fileName)
    throws IOException, BadFormatException;
    
    public SignedData readSignedData(String fileName, String format)
    throws IOException, BadFormatException {
        final String methodName = "readSignedData"; //$NON-NLS-1$
        // Only fileName is logged on entry; format is not.
        getLogger().entering(getClass().getName(), methodName, fileName);
        SignedData result = null;
        try {
            // format still reaches the hook even though the entry record leaves it out. A failure
            // that depends on format cannot be traced from the entering record alone.
            result = doReadSignedData(fileName, format);
        } catch (IOException ex) {
            throw ex;
        } catch (BadFormatException ex) {
            throw ex;
        } catch (Exception ex) {
            IllegalStateException illEx = buildIllegalStateException(ex);
            getLogger().throwing(getClass().getName(), methodName, illEx);
            throw illEx;
        } finally {
            getLogger().exiting(getClass().getName(), methodName);
        }
        return result;
    }
    
    protected abstract SignedData doReadSignedData(String fileName, String format)
    throws IOException, BadFormatException;
    
    public SignedData readSignedData(InputStream dataSigned)
    throws IOException, BadFormatException {
        final String methodName = "readSignedData"; //$NON-NLS-1$
        getLogger().entering(getClass().getName(), methodName, dataSigned);
        SignedData result = null;
        try {
            // Overload resolution on the static type InputStream picks
            // doReadSignedData(InputStream) here. The String, Content and format-taking hooks are
            // separate abstract methods, and a concrete subclass must implement every one of them.
            result = doReadSignedData(dataSigned);
        } catch (IOException ex) {
            throw ex;
        } catch (BadFormatException ex) {
            throw ex;
        } catch (Exception ex) {
            IllegalStateException illEx = buildIllegalStateException(ex);
            getLogger().throwing(getClass().getName(), methodName, illEx);
            throw illEx;
        } finally {
            getLogger().exiting(getClass().getName(), methodName);
        }
        return result;
    }
    
    protected abstract SignedData doReadSignedData(InputStream dataSigned)
    throws IOException, BadFormatException;
    
    public SignedData readSignedData(InputStream dataSigned, String format)
    throws IOException, BadFormatException {
        final String methodName = "readSignedData"; //$NON-NLS-1$
        getLogger().entering(getClass().getName(), methodName, new Object[] {
            dataSigned, format});
        SignedData result = null;
        try {
            // Two hooks, doReadSignedData(InputStream) and doReadSignedData(InputStream, String),
            // serve a single signed stream. Which one runs depends only on which public overload
            // the caller chose.
            result = doReadSignedData(dataSigned, format);
        } catch (IOException ex) {
            throw ex;
        } catch (BadFormatException ex) {
            throw ex;
        } catch (Exception ex) {
            IllegalStateException illEx = buildIllegalStateException(ex);
            getLogger().throwing(getClass().getName(), methodName, illEx);
            throw illEx;
        } finally {
            getLogger().exiting(getClass().getName(), methodName);
        }
        return result;
    }
    
    protected abstract SignedData doReadSignedData(InputStream dataSigned, String format)
    throws IOException, BadFormatException;
    
    /**
     * Reads content and its separately stored signatures as one SignedData. Both streams are
     * handed to the subclass unread.
     */
    public SignedData readSignedData(Content content, InputStream signatures)
    throws IOException, BadFormatException {
        final String methodName = "readSignedData"; //$NON-NLS-1$
        getLogger().entering(getClass().getName(), methodName, new Object[] {
            content, signatures});
        SignedData result = null;
        try {
            result = doReadSignedData(content, signatures);
        } catch (IOException ex) {
            throw ex;
        } catch (BadFormatException ex) {
            throw ex;
        } catch (Exception ex) {
            IllegalStateException illEx = buildIllegalStateException(ex);
            getLogger().throwing(getClass().getName(), methodName, illEx);
            throw illEx;
        } finally {
            getLogger().exiting(getClass().getName(), methodName);
        }
        return result;
    }
    
    protected abstract SignedData doReadSignedData(Content content, InputStream signatures)
    throws IOException, BadFormatException;
    
    /**
     * contentName travels with the raw content stream, since a stream carries no name of its own.
     */
    public SignedData readSignedData(InputStream content, String contentName, InputStream signatures)
    throws IOException, BadFormatException {
        final String methodName = "readSignedData"; //$NON-NLS-1$
        getLogger().entering(getClass().getName(), methodName, new Object[] {
            content, contentName, signatures});
        SignedData result = null;
        try {
            // content and signatures are both InputStreams, so passing them in the wrong order
            // still compiles. The order used here, content first, must match the order of the
            // hook's parameters.
            result = doReadSignedData(content, contentName, signatures);
        } catch (IOException ex) {
            throw ex;
        } catch (BadFormatException ex) {
            throw ex;
        } catch (Exception ex) {
            IllegalStateException illEx = buildIllegalStateException(ex);
            getLogger().throwing(getClass().getName(), methodName, illEx);
            throw illEx;
        } finally {
            getLogger().exiting(getClass().getName(), methodName);
        }
        return result;
    }
    
    protected abstract SignedData doReadSignedData(InputStream content, String contentName, InputStream signatures)
    throws IOException, BadFormatException;
    
    public SignedData readSignedData(InputStream content, String contentName, InputStream signatures, String format)
    throws IOException, BadFormatException {
        final String methodName = "readSignedData"; //$NON-NLS-1$
        getLogger().entering(getClass().getName(), methodName, new Object[] {
            content, contentName, signatures, format});
        SignedData result = null;
        try {
            // Adds format to the case of separate content and signature streams. Unlike
            // readSignedData(String, String), this method logs every argument on entry, including
            // format.
            result = doReadSignedData(content, contentName, signatures, format);
        } catch (IOException ex) {
            throw ex;
        } catch (BadFormatException ex) {
            throw ex;
        } catch (Exception ex) {
            IllegalStateException illEx = buildIllegalStateException(ex);
            getLogger().throwing(getClass().getName(), methodName, illEx);
            throw illEx;
        } finally {
            getLogger().exiting(getClass().getName(), methodName);
        }
        return result;
    }
    
    protected abstract SignedData doReadSignedData(InputStream content, String contentName, InputStream signatures, String format)
    throws IOException, BadFormatException;
    
    /**
     * Writes the signed content to contentStream through doSaveSignedContent. Signatures are
     * written separately through saveSignatures and their own hook.
     */
    public void saveSignedContent(SignedData signedData, OutputStream contentStream)
    throws IOException {
        final String methodName = "saveSignedContent"; //$NON-NLS-1$
        getLogger().entering(getClass().getName(), methodName, new Object[] {
            signedData, contentStream});
        try {
            // Follows the same cast rule as saveSignedData. A SignedData of another kind ends up
            // as an IllegalStateException.
            doSaveSignedContent((IOSignedData)signedData, contentStream);
        } catch (IOException ex) {
            throw ex;
        } catch (Exception ex) {
            IllegalStateException illEx = buildIllegalStateException(ex);
            getLogger().throwing(getClass().getName(), methodName, illEx);
            throw illEx;
        } finally {
            getLogger().exiting(getClass().getName(), methodName);
        }
    }
    
    protected abstract void doSaveSignedContent(IOSignedData signedData, OutputStream contentStream)
    throws IOException;
    
    /**
     * No IOSignedData cast is made here, so any SignedData implementation reaches doExportToHTML.
     * The same holds for both verifyToHTML overloads.
     */
    public void exportToHTML(SignedData signedData, OutputStream htmlStream)
    throws IOException {
        final String methodName = "exportToHTML"; //$NON-NLS-1$
        getLogger().entering(getClass().getName(), methodName, new Object[] {
            signedData, htmlStream});
        try {
            // Passes a null xsl. How a missing stylesheet is handled is decided by doExportToHTML.
            doExportToHTML(signedData, htmlStream, null);
        } catch (IOException ex) {
            throw ex;
        } catch (Exception ex) {
            IllegalStateException illEx = buildIllegalStateException(ex);
            getLogger().throwing(getClass().getName(), methodName, illEx);
            throw illEx;
        } finally {
            getLogger().exiting(getClass().getName(), methodName);
        }
    }
    
    /**
     * Runs the same hook as the two-argument exportToHTML, but with the caller's xsl in place of
     * null. Passing a null xsl here therefore behaves exactly like the two-argument form.
     */
    public void exportToHTML(SignedData signedData, OutputStream htmlStream, URL xsl)
    throws IOException {
        final String methodName = "exportToHTML"; //$NON-NLS-1$
        getLogger().entering(getClass().getName(), methodName, new Object[] {
            signedData, htmlStream, xsl});
        try {
            doExportToHTML(signedData, htmlStream, xsl);
        } catch (IOException ex) {
            throw ex;
        } catch (Exception ex) {
            IllegalStateException illEx = buildIllegalStateException(ex);
            getLogger().throwing(getClass().getName(), methodName, illEx);
            throw illEx;
        } finally {
            getLogger().exiting(getClass().getName(), methodName);
        }
    }
    
    /**
     * ParseException, TransformerException and MessagingException thrown here reach callers of
     * exportToHTML and verifyToHTML only as IllegalStateException.
     */
    protected abstract void doExportToHTML(SignedData signedData, OutputStream htmlStream, URL xsl)
    throws IOException, ParseException, TransformerException, MessagingException;
    
    public void verifyToHTML(SignedData signedData, OutputStream htmlStream)
    throws IOException {
        final String methodName = "verifyToHTML"; //$NON-NLS-1$
        getLogger().entering(getClass().getName(), methodName, new Object[] {
            signedData, htmlStream});
        try {
            // Passes a null xsl, as exportToHTML does, and leaves its meaning to doVerifyToHTML.
            doVerifyToHTML(signedData, htmlStream, null);
        } catch (IOException ex) {
            throw ex;
        } catch (Exception ex) {
            IllegalStateException illEx = buildIllegalStateException(ex);
            getLogger().throwing(getClass().getName(), methodName, illEx);
            throw illEx;
        } finally {
            getLogger().exiting(getClass().getName(), methodName);
        }
    }
    
    /**
     * The two verifyToHTML overloads differ only in the xsl they hand to doVerifyToHTML. This
     * mirrors the exportToHTML pair.
     */
    public void verifyToHTML(SignedData signedData, OutputStream htmlStream, URL xsl)
    throws IOException {
        final String methodName = "verifyToHTML"; //$NON-NLS-1$
        getLogger().entering(getClass().getName(), methodName, new Object[] {
            signedData, htmlStream, xsl});
        try {
            doVerifyToHTML(signedData, htmlStream, xsl);
        } catch (IOException ex) {
            throw ex;
        } catch (Exception ex) {
            IllegalStateException illEx = buildIllegalStateException(ex);
            getLogger().throwing(getClass().getName(), methodName, illEx);
            throw illEx;
        } finally {
            getLogger().exiting(getClass().getName(), methodName);
        }
    }
    
    protected abstract void doVerifyToHTML(SignedData signedData, OutputStream htmlStream, URL xsl)
    throws IOException, ParseException, TransformerException, MessagingException;
    
    /**
     * Returns whatever doVerifyReport returns. IOException and BadFormatException pass through
     * unchanged; any other exception is wrapped.
     */
    public boolean verifyReport(SignedData signedData)
    throws IOException, BadFormatException {
        final String methodName = "verifyReport"; //$NON-NLS-1$
        // The false default is never returned on failure, because every exception is rethrown.
        boolean result = false;
        // Unlike initSignedData(String), this method wraps its single argument in an Object[] for
        // the entry record. Its exit record leaves out the returned boolean, so the outcome of the
        // check is not logged here.
        getLogger().entering(getClass().getName(), methodName, new Object[] {
            signedData});
        try {
            // The boolean comes straight from doVerifyReport. This wrapper adds no meaning of its
            // own to true or false.
            result = doVerifyReport(signedData);
        } catch (IOException ex) {
            throw ex;
        } catch (BadFormatException ex) {
            throw ex;
        } catch (Exception ex) {
            IllegalStateException illEx = buildIllegalStateException(ex);
            getLogger().throwing(getClass().getName(), methodName, illEx);
            throw illEx;
        } finally {
            getLogger().exiting(getClass().getName(), methodName);
        }
        return result;
    }
    
    /**
     * verifyReport yields a value only when this hook returns normally. If the hook throws, the
     * caller gets the exception and never a boolean.
     */
    protected abstract boolean doVerifyReport(SignedData signedData)
    throws IOException, BadFormatException;
}
