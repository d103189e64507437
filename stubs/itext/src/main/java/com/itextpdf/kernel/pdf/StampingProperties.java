// Stand-in for iText 7's API (not iText): implemented over Apache PDFBox 3 and BouncyCastle.
package com.itextpdf.kernel.pdf;

// Signing always appends an incremental update, so there is nothing to configure.
public class StampingProperties {
}
