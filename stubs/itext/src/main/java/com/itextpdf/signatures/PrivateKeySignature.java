// Stand-in for iText 7's API (not iText): implemented over Apache PDFBox 3 and BouncyCastle.
package com.itextpdf.signatures;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;

public class PrivateKeySignature implements IExternalSignature {

    private final String hashAlgorithm;
    private final String encryptionAlgorithm;
    private final Signature signature;

    // Throws when the provider is not installed or cannot sign with this key.
    public PrivateKeySignature(PrivateKey key, String hashAlgorithm, String provider)
            throws GeneralSecurityException {
        this.hashAlgorithm = hashAlgorithm;
        this.encryptionAlgorithm = "EC".equals(key.getAlgorithm()) ? "ECDSA" : key.getAlgorithm();
        this.signature = Signature.getInstance(
                hashAlgorithm.replace("-", "") + "with" + encryptionAlgorithm, provider);
        signature.initSign(key);
    }

    @Override
    public String getHashAlgorithm() {
        return hashAlgorithm;
    }

    @Override
    public String getEncryptionAlgorithm() {
        return encryptionAlgorithm;
    }

    @Override
    public byte[] sign(byte[] message) throws GeneralSecurityException {
        signature.update(message);
        return signature.sign();
    }
}
