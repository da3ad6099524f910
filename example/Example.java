import com.syrinex.crypto.CryptoService;
import com.syrinex.crypto.certificate.data.PrivateKeyCertificateChain;
import com.syrinex.crypto.certificate.enrollment.server.CertificateStoreEnrollmentServerImpl;
import com.syrinex.crypto.signature.SignatureService;
import com.syrinex.crypto.signature.data.SignatureCertificateChain;
import com.syrinex.crypto.signature.data.SignedData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Collections;

import org.bouncycastle.asn1.x509.X509Name;

/**
 * Signs a file through the CryptoService facade, saves the signed file (S/MIME), reads it back and
 * prints its signers and the check of each signature.
 *
 * Usage: Example FILE [STORE.p12 PASSWORD]. Without a PKCS#12 store, the library's enrollment
 * service makes one (target/example.ks, password "example") holding a self-signed chain.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        SignatureService signatures = CryptoService.getSignatureService();
        String file = args.length > 0 ? args[0] : "README.md";
        String store = args.length > 2 ? args[1] : "target/example.ks";
        String password = args.length > 2 ? args[2] : "example";
        String type = args.length > 2 ? "PKCS12" : "UBER";
        if (args.length <= 2) {
            new File(store).delete();
            new CertificateStoreEnrollmentServerImpl(password, store, type, "BC").getEnrollmentService()
                    .createSelfSignedCertificateChain(1024, Collections.singletonList(X509Name.CN),
                            Collections.singletonMap(X509Name.CN, "Example Signer"), Collections.EMPTY_LIST,
                            Collections.EMPTY_MAP, password.toCharArray());
        }

        // Open the key store and take its first key.
        PrivateKeyCertificateChain key = CryptoService.getCertificateStoreService(password, store, type)
                .getPrivateKeyCertificateChains()[0];

        // Sign the file and save it.
        SignedData signed = signatures.initSignedData(file);
        signed.addSignature(key, password);
        String signedFile = "target/" + new File(file).getName() + ".eml";
        OutputStream out = new FileOutputStream(signedFile);
        signatures.saveSignedData(signed, out);
        out.close();

        // Read it back and check its signatures.
        SignedData read = signatures.readSignedData(signedFile);
        System.out.println(signedFile + ": " + read.getContentFileName() + ", " + read.getEnvelopeFormatName());
        SignatureCertificateChain[] signers = read.getSignatures();
        for (int i = 0; i < signers.length; i++) {
            System.out.println("signer " + signers[i].getMainCertificate().getSubjectX500Principal().getName()
                    + ": signature " + (signers[i].verify() ? "valid" : "NOT valid"));
        }
    }
}
