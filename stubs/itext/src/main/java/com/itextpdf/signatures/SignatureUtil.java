// Stand-in for iText 7's API (not iText): implemented over Apache PDFBox 3 and BouncyCastle.
package com.itextpdf.signatures;

import com.itextpdf.kernel.pdf.PdfDocument;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;

public class SignatureUtil {

    private final PdfDocument document;

    public SignatureUtil(PdfDocument document) {
        this.document = document;
    }

    // Names of the signature fields that hold a signature, in form order.
    public List<String> getSignatureNames() {
        List<String> names = new ArrayList<>();
        for (PDSignatureField field : document.getPDDocument().getSignatureFields()) {
            if (field.getSignature() != null) {
                names.add(field.getFullyQualifiedName());
            }
        }
        return names;
    }

    public PdfPKCS7 readSignatureData(String name) throws IOException, GeneralSecurityException {
        PDSignature sig = signature(name);
        return new PdfPKCS7(sig.getContents(), sig.getSignedContent(document.getBytes()),
                sig.getSignDate(), sig.getReason(), sig.getLocation());
    }

    // True when the signed byte range reaches the end of the file.
    public boolean signatureCoversWholeDocument(String name) {
        int[] range = signature(name).getByteRange();
        return range.length == 4 && (long) range[2] + range[3] == document.getBytes().length;
    }

    private PDSignature signature(String name) {
        for (PDSignatureField field : document.getPDDocument().getSignatureFields()) {
            if (field.getSignature() != null && name.equals(field.getFullyQualifiedName())) {
                return field.getSignature();
            }
        }
        throw new IllegalArgumentException("No signature named " + name);
    }
}
