package com.syrinex.crypto;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;

/**
 * Shared test PKI: RSA key pairs, a self-signed CA root, certificates issued by a CA and key store
 * files, all made at test time with BouncyCastle 1.44.
 */
public final class TestPKI {

    /** One day in milliseconds, for validity dates. */
    public static final long DAY = 24L * 3600 * 1000;

    private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());

    static {
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    private TestPKI() {
    }

    /** A new 1024-bit RSA key pair. */
    public static KeyPair keyPair() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA", "BC");
        gen.initialize(1024);
        return gen.generateKeyPair();
    }

    /** A self-signed CA root for the key pair, valid from yesterday for ten years. */
    public static X509Certificate root(KeyPair caKeys, String dn) throws Exception {
        return certificate(null, caKeys.getPrivate(), caKeys.getPublic(), dn, new Date(
                        System.currentTimeMillis() - DAY), new Date(System.currentTimeMillis()
                        + 3650 * DAY), true, KeyUsage.keyCertSign | KeyUsage.cRLSign, null, null);
    }

    /** An end-entity certificate (signature and non-repudiation) issued by the CA for a year. */
    public static X509Certificate issue(X509Certificate ca, PrivateKey caKey, PublicKey key,
                    String dn) throws Exception {
        return certificate(ca, caKey, key, dn, new Date(System.currentTimeMillis() - DAY),
                        new Date(System.currentTimeMillis() + 365 * DAY), false,
                        KeyUsage.digitalSignature | KeyUsage.nonRepudiation, null, null);
    }

    /**
     * A certificate for the key with the given subject DN and validity.
     * 
     * @param ca issuer certificate, or null for a self-signed one (signed by caKey)
     * @param isCA adds basic constraints CA=true (no path length limit)
     * @param keyUsage KeyUsage bits (e.g. KeyUsage.digitalSignature), 0 for none
     * @param extKeyUsage extended key usages (e.g. KeyPurposeId.id_kp_timeStamping), or null
     * @param ocspUrl OCSP address put in the authority information access, or null
     */
    public static X509Certificate certificate(X509Certificate ca, PrivateKey caKey, PublicKey key,
                    String dn, Date notBefore, Date notAfter, boolean isCA, int keyUsage,
                    KeyPurposeId[] extKeyUsage, String ocspUrl) throws Exception {
        X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
        gen.setSerialNumber(BigInteger.valueOf(SERIAL.incrementAndGet()));
        gen.setIssuerDN(ca == null ? new X500Principal(dn) : ca.getSubjectX500Principal());
        gen.setSubjectDN(new X500Principal(dn));
        gen.setNotBefore(notBefore);
        gen.setNotAfter(notAfter);
        gen.setPublicKey(key);
        gen.setSignatureAlgorithm("SHA1withRSA");
        if (isCA) {
            gen.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(true));
        }
        if (keyUsage != 0) {
            gen.addExtension(X509Extensions.KeyUsage, true, new KeyUsage(keyUsage));
        }
        if (extKeyUsage != null) {
            gen.addExtension(X509Extensions.ExtendedKeyUsage, false, new ExtendedKeyUsage(
                            new DERSequence(extKeyUsage)));
        }
        if (ocspUrl != null) {
            gen.addExtension(X509Extensions.AuthorityInfoAccess, false,
                            new AuthorityInformationAccess(AccessDescription.id_ad_ocsp,
                                            new GeneralName(GeneralName.uniformResourceIdentifier,
                                                            ocspUrl)));
        }
        return gen.generate(caKey, "BC");
    }

    /**
     * Writes a key store file of the type (PKCS12, JKS or UBER). With a key, it holds one private
     * key entry under the alias with the chain (leaf first); with a null key, each certificate of
     * the chain is a trusted entry (alias, alias1, alias2...).
     */
    public static File keyStore(File file, String type, String alias, char[] password,
                    PrivateKey key, X509Certificate... chain) throws Exception {
        KeyStore store = "JKS".equals(type) ? KeyStore.getInstance(type) : KeyStore.getInstance(
                        type, "BC");
        store.load(null, null);
        if (key != null) {
            store.setKeyEntry(alias, key, password, (Certificate[]) chain);
        } else {
            for (int i = 0; i < chain.length; i++) {
                store.setCertificateEntry(i == 0 ? alias : alias + i, chain[i]);
            }
        }
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
            store.store(out, password);
        } finally {
            out.close();
        }
        return file;
    }
}
