// Stand-in for iText 7's API (not iText): implemented over Apache PDFBox 3 and BouncyCastle.
package com.itextpdf.signatures;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Collection;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenInfo;

// A signature read from a PDF: the detached CMS, the bytes it covers and the signature dictionary values.
public class PdfPKCS7 {

    private final SignerInformation signer;
    private final X509Certificate signingCertificate;
    private final TimeStampToken timeStampToken;
    private final Calendar signDate;
    private final String reason;
    private final String location;

    /**
     * iText's public PdfPKCS7 constructors take the /Contents bytes with a filter subtype and
     * provider. This package-private one also receives the covered bytes and the /M, reason and
     * location values, and reports unreadable CMS as GeneralSecurityException.
     */
    PdfPKCS7(byte[] contents, byte[] signedContent, Calendar signDate, String reason, String location)
            throws IOException, GeneralSecurityException {
        try {
            // /Contents is zero-padded; read only the first ASN.1 object.
            ContentInfo contentInfo = ContentInfo.getInstance(new ASN1InputStream(contents).readObject());
            CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(signedContent), contentInfo);
            this.signer = cms.getSignerInfos().getSigners().iterator().next();
            @SuppressWarnings("unchecked")
            Collection<X509CertificateHolder> matches = cms.getCertificates().getMatches(signer.getSID());
            this.signingCertificate = new JcaX509CertificateConverter().getCertificate(matches.iterator().next());
            AttributeTable unsigned = signer.getUnsignedAttributes();
            Attribute token = unsigned == null ? null
                    : unsigned.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
            this.timeStampToken = token == null ? null
                    : new TimeStampToken(ContentInfo.getInstance(token.getAttrValues().getObjectAt(0)));
        } catch (CMSException | TSPException e) {
            throw new GeneralSecurityException(e.getMessage(), e);
        }
        this.signDate = signDate;
        this.reason = reason;
        this.location = location;
    }

    public X509Certificate getSigningCertificate() {
        return signingCertificate;
    }

    // The /M of the signature dictionary.
    public Calendar getSignDate() {
        return signDate;
    }

    public String getReason() {
        return reason;
    }

    public String getLocation() {
        return location;
    }

    // The signed bytes match the messageDigest and the signature verifies with the signer's certificate.
    public boolean verifySignatureIntegrityAndAuthenticity() throws GeneralSecurityException {
        try {
            return signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(signingCertificate));
        } catch (CMSSignerDigestMismatchException e) {
            return false;
        } catch (CMSException | OperatorCreationException e) {
            throw new GeneralSecurityException(e.getMessage(), e);
        }
    }

    // The genTime of the signature timestamp token, or null without one.
    public Calendar getTimeStampDate() {
        if (timeStampToken == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(timeStampToken.getTimeStampInfo().getGenTime());
        return cal;
    }

    // The token's imprint equals the digest of the signature value.
    public boolean verifyTimestampImprint() throws GeneralSecurityException {
        if (timeStampToken == null) {
            return false;
        }
        TimeStampTokenInfo info = timeStampToken.getTimeStampInfo();
        MessageDigest md = MessageDigest.getInstance(info.getMessageImprintAlgOID().getId());
        return MessageDigest.isEqual(md.digest(signer.getSignature()), info.getMessageImprintDigest());
    }
}
