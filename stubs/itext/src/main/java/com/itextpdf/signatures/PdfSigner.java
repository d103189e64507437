// Stand-in for iText 7's API (not iText): implemented over Apache PDFBox 3 and BouncyCastle.
package com.itextpdf.signatures;

import com.itextpdf.kernel.geom.Rectangle;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfReader;
import com.itextpdf.kernel.pdf.StampingProperties;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.RuntimeOperatorException;

public class PdfSigner {

    /**
     * iText's CryptoStandard also has CADES; this stub has only CMS, and signDetached ignores the
     * standard argument.
     */
    public enum CryptoStandard { CMS }

    private final PdfDocument document;
    private final OutputStream out;
    private final PdfSignatureAppearance appearance = new PdfSignatureAppearance();
    private String fieldName;

    /**
     * The StampingProperties argument is ignored and signDetached always saves an incremental
     * update. iText appends a new revision only when the properties enable append mode and
     * otherwise rewrites the file.
     */
    public PdfSigner(PdfReader reader, OutputStream out, StampingProperties properties) throws IOException {
        this.document = new PdfDocument(reader);
        this.out = out;
    }

    public PdfSignatureAppearance getSignatureAppearance() {
        return appearance;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public PdfDocument getDocument() {
        return document;
    }

    // Writes the input plus an incremental update holding the signature to the output stream.
    // CRLs and OCSP are not supported; PDFService passes null for both.
    public void signDetached(IExternalDigest digest, IExternalSignature signature, Certificate[] chain,
            Collection<?> crlList, Object ocspClient, ITSAClient tsaClient, int estimatedSize,
            CryptoStandard standard) throws IOException {
        if (estimatedSize == 0) {
            estimatedSize = 8192 + (tsaClient != null ? tsaClient.getTokenSizeEstimate() + 1024 : 0);
        }
        PDDocument doc = document.getPDDocument();
        PDSignature sig = new PDSignature();
        sig.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
        sig.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
        sig.setSignDate(Calendar.getInstance());
        sig.setReason(appearance.reason);
        sig.setLocation(appearance.location);
        try (SignatureOptions options = new SignatureOptions()) {
            options.setPage(appearance.pageNumber - 1);
            options.setPreferredSignatureSize(estimatedSize);
            doc.addSignature(sig, content -> buildCms(content, digest, signature, chain, tsaClient), options);
            PDSignatureField field = doc.getSignatureFields().stream()
                    .filter(f -> f.getSignature() != null && f.getSignature().getCOSObject() == sig.getCOSObject())
                    .findFirst().orElseThrow();
            if (fieldName != null) {
                field.setPartialName(fieldName);
            }
            if (appearance.pageRect != null) {
                int pageIndex = Math.min(Math.max(appearance.pageNumber - 1, 0), doc.getNumberOfPages() - 1);
                placeWidget(doc, field.getWidgets().get(0), doc.getPage(pageIndex));
            }
            doc.saveIncremental(out);
        } finally {
            doc.close();
        }
    }

    // Puts the widget on the page at pageRect with a bordered box showing the layer-2 text.
    private void placeWidget(PDDocument doc, PDAnnotationWidget widget, PDPage page) throws IOException {
        Rectangle rect = appearance.pageRect;
        widget.setRectangle(new PDRectangle(rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight()));
        widget.setPage(page);
        PDAppearanceStream stream = new PDAppearanceStream(doc);
        stream.setBBox(new PDRectangle(rect.getWidth(), rect.getHeight()));
        stream.setResources(new PDResources());
        PDFont font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
        try (PDPageContentStream cs = new PDPageContentStream(doc, stream)) {
            cs.setLineWidth(0.5f);
            cs.addRect(0.5f, 0.5f, rect.getWidth() - 1, rect.getHeight() - 1);
            cs.stroke();
            cs.beginText();
            cs.setFont(font, 10);
            cs.setLeading(12);
            cs.newLineAtOffset(5, rect.getHeight() - 14);
            for (String line : appearance.layer2Text.split("\n")) {
                cs.showText(encodable(font, line));
                cs.newLine();
            }
            cs.endText();
        }
        PDAppearanceDictionary ap = new PDAppearanceDictionary();
        ap.setNormalAppearance(stream);
        widget.setAppearance(ap);
        List<PDAnnotation> annotations = page.getAnnotations();
        if (!annotations.contains(widget)) {
            annotations.add(widget);
            page.setAnnotations(annotations);
        }
        page.getCOSObject().setNeedToBeUpdated(true);
    }

    // Replaces characters the font cannot encode with '?'.
    private static String encodable(PDFont font, String line) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < line.length(); i = line.offsetByCodePoints(i, 1)) {
            String ch = new String(Character.toChars(line.codePointAt(i)));
            try {
                font.encode(ch);
                sb.append(ch);
            } catch (IOException | IllegalArgumentException e) {
                sb.append('?');
            }
        }
        return sb.toString();
    }

    // The detached CMS over the byte range, signed through the external signature.
    private static byte[] buildCms(InputStream content, IExternalDigest digest, IExternalSignature signature,
            Certificate[] chain, ITSAClient tsaClient) throws IOException {
        try {
            String hashAlgorithm = signature.getHashAlgorithm();
            ContentSigner signer = new ContentSigner() {
                private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

                @Override
                public AlgorithmIdentifier getAlgorithmIdentifier() {
                    return new DefaultSignatureAlgorithmIdentifierFinder().find(
                            hashAlgorithm.replace("-", "") + "with" + signature.getEncryptionAlgorithm());
                }

                @Override
                public OutputStream getOutputStream() {
                    return buffer;
                }

                @Override
                public byte[] getSignature() {
                    try {
                        return signature.sign(buffer.toByteArray());
                    } catch (GeneralSecurityException e) {
                        throw new RuntimeOperatorException("Signing failed: " + e.getMessage(), e);
                    }
                }
            };
            DigestCalculatorProvider digests = algorithm -> {
                MessageDigest md;
                try {
                    md = digest.getMessageDigest(hashAlgorithm);
                } catch (GeneralSecurityException e) {
                    throw new OperatorCreationException(e.getMessage(), e);
                }
                DigestOutputStream stream = new DigestOutputStream(OutputStream.nullOutputStream(), md);
                return new DigestCalculator() {
                    @Override
                    public AlgorithmIdentifier getAlgorithmIdentifier() {
                        return algorithm;
                    }

                    @Override
                    public OutputStream getOutputStream() {
                        return stream;
                    }

                    @Override
                    public byte[] getDigest() {
                        return md.digest();
                    }
                };
            };
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            generator.addSignerInfoGenerator(
                    new JcaSignerInfoGeneratorBuilder(digests).build(signer, (X509Certificate) chain[0]));
            generator.addCertificates(new JcaCertStore(Arrays.asList(chain)));
            CMSSignedData cms = generator.generate(new CMSProcessableByteArray(content.readAllBytes()), false);
            if (tsaClient != null) {
                cms = addTimeStamp(cms, tsaClient);
            }
            return cms.getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    // Adds the TSA's token over the signature value as the signatureTimeStampToken attribute.
    private static CMSSignedData addTimeStamp(CMSSignedData cms, ITSAClient tsaClient) throws Exception {
        SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
        byte[] imprint = tsaClient.getMessageDigest().digest(signer.getSignature());
        ContentInfo token = ContentInfo.getInstance(ASN1Primitive.fromByteArray(tsaClient.getTimeStampToken(imprint)));
        AttributeTable unsigned = new AttributeTable(
                new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, new DERSet(token)));
        signer = SignerInformation.replaceUnsignedAttributes(signer, unsigned);
        return CMSSignedData.replaceSigners(cms, new SignerInformationStore(signer));
    }
}
