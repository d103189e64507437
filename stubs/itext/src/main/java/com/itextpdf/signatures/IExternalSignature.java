// Stand-in for iText 7's API (not iText): implemented over Apache PDFBox 3 and BouncyCastle.
package com.itextpdf.signatures;

import java.security.GeneralSecurityException;

public interface IExternalSignature {

    // For example "SHA-256".
    String getHashAlgorithm();

    // For example "RSA" or "ECDSA".
    String getEncryptionAlgorithm();

    byte[] sign(byte[] message) throws GeneralSecurityException;
}
