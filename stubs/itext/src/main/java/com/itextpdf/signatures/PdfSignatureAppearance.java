// Stand-in for iText 7's API (not iText): implemented over Apache PDFBox 3 and BouncyCastle.
package com.itextpdf.signatures;

import com.itextpdf.kernel.geom.Rectangle;

// Holds the settings that PdfSigner applies when it signs.
public class PdfSignatureAppearance {

    String reason;
    String location;
    Rectangle pageRect;
    int pageNumber = 1;
    String layer2Text = "";

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    // A new appearance is always drawn, so there is nothing to reuse.
    public void setReuseAppearance(boolean reuseAppearance) {
    }

    public void setPageRect(Rectangle pageRect) {
        this.pageRect = pageRect;
    }

    // 1-based.
    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public void setLayer2Text(String layer2Text) {
        this.layer2Text = layer2Text;
    }
}
