// Stand-in for iText 7's API (not iText): implemented over Apache PDFBox 3 and BouncyCastle.
package com.itextpdf.signatures;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Provider;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class BouncyCastleDigest implements IExternalDigest {

    private static final Provider PROVIDER = new BouncyCastleProvider();

    @Override
    public MessageDigest getMessageDigest(String hashAlgorithm) throws GeneralSecurityException {
        return MessageDigest.getInstance(hashAlgorithm, PROVIDER);
    }
}
