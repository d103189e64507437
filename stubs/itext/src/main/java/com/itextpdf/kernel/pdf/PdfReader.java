// Stand-in for iText 7's API (not iText): implemented over Apache PDFBox 3 and BouncyCastle.
package com.itextpdf.kernel.pdf;

import java.io.IOException;
import java.io.InputStream;

public class PdfReader {

    private final byte[] bytes;

    public PdfReader(InputStream in) throws IOException {
        this.bytes = in.readAllBytes();
    }

    // The original file bytes, kept so that signatures can append to them and byte ranges can be read.
    byte[] getBytes() {
        return bytes;
    }
}
