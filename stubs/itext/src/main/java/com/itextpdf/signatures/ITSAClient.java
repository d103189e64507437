// Stand-in for iText 7's API (not iText): implemented over Apache PDFBox 3 and BouncyCastle.
package com.itextpdf.signatures;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

public interface ITSAClient {

    // Bytes reserved for the token in the signature container.
    int getTokenSizeEstimate();

    // The digest applied to the signature value to form the imprint.
    MessageDigest getMessageDigest() throws GeneralSecurityException;

    // Returns the encoded RFC 3161 token (a CMS ContentInfo) for the imprint.
    byte[] getTimeStampToken(byte[] imprint) throws Exception;
}
