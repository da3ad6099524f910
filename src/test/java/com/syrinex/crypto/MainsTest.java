package com.syrinex.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syrinex.crypto.cipher.server.CipherServerImpl;
import com.syrinex.crypto.signature.pdf.SignaturePDF;
import com.syrinex.crypto.tradiseslc.utils.LicensesUtils;
import com.syrinex.crypto.web.identification.data.CipherSecureList;
import com.syrinex.crypto.web.identification.data.SecureList;
import com.syrinex.crypto.web.signature.server.WebSignatureServerImpl;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.apache.commons.lang.StringUtils;
import org.junit.Test;

/**
 * The classes' own main methods run as written. Their files are at fixed Windows paths that this
 * machine lacks: the license file reads as no license, and with no PlugAndSign drive found the
 * cipher sample stops at its first store and the PDF sample signs nothing.
 */
public class MainsTest {

    @Test
    public void mainMethodsRunAsWritten() throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            SecureList.main(new String[0]);
            CipherSecureList.main(new String[0]);
            WebSignatureServerImpl.main(new String[0]);
            LicensesUtils.main(new String[0]);
            CipherServerImpl.main(new String[0]);
            SignaturePDF.main(new String[0]);
        } finally {
            System.setOut(console);
        }
        String printed = out.toString("UTF-8");
        // 200 rounds of ciphering a key with a random password of the list and deciphering it
        assertEquals(200, StringUtils.countMatches(printed, "equal  31081b06313735332d38 :true"));
        assertFalse(printed.contains(":false"));
        assertTrue(printed.contains("--->com.syrinex.crypto.web.signature.data.Document@"));
        assertTrue(printed.contains("Licencia valida : 0"));
    }
}
