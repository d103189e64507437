// Stand-in for iText 7's API (not iText): implemented over Apache PDFBox 3 and BouncyCastle.
package com.itextpdf.kernel.pdf;

import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

public class PdfDocument {

    private final byte[] bytes;
    private final PDDocument document;

    public PdfDocument(PdfReader reader) throws IOException {
        this.bytes = reader.getBytes();
        this.document = Loader.loadPDF(bytes);
    }

    // Appends an A4 page (595 x 842).
    public PdfPage addNewPage() {
        PDPage page = new PDPage(new PDRectangle(595, 842));
        document.addPage(page);
        return new PdfPage(page);
    }

    public int getNumberOfPages() {
        return document.getNumberOfPages();
    }

    public void close() throws IOException {
        document.close();
    }

    // Used by the stub's signatures package.
    public PDDocument getPDDocument() {
        return document;
    }

    // The file as read, used by the stub's signatures package to read signed byte ranges.
    public byte[] getBytes() {
        return bytes;
    }
}
