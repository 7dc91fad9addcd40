/*
 * Adds an invisible CMS signature to a PDF using the card's signature key pair. The certificate is
 * read first and supplies the signer name. PDFBox then calls cms with the bytes to sign while
 * saving incrementally. cms builds a detached CMS structure whose signature value comes from the
 * card through a ContentSigner. An authenticated session must already be open, because the
 * provider's sign requires one.
 */
package fr.solmedex.cps.pdf;

import fr.solmedex.cps.CpsOperationProviderSpi;
import fr.solmedex.cps.CpsOperationProviderSpi.SupportedAlgorithm;
import fr.solmedex.cps.IgcSanteAlias;
import fr.solmedex.cps.model.CpsPdfSignatureInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.X509Certificate;
import java.util.Calendar;

import lombok.RequiredArgsConstructor;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/** Signe un PDF avec la clé de signature de la carte CPS, qui ne quitte pas la carte */
@RequiredArgsConstructor
public class PdfSigner {

    /**
     * Provider of the certificate and the on-card signature; its sign throws if no PIN was
     * entered.
     */
    private final CpsOperationProviderSpi cps;

    /** Ajoute au PDF une signature invisible et l'enregistre de façon incrémentale dans out */
    public void sign(InputStream pdf, CpsPdfSignatureInfo info, OutputStream out) throws IOException {
        // Read before the PDF is parsed, so a card error fails the call before any document work.
        X509Certificate certificate = cps.getCertificate(IgcSanteAlias.signature);
        try (PDDocument document = Loader.loadPDF(pdf.readAllBytes())) {
            PDSignature signature = new PDSignature();
            signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
            signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
            X500Name subject = X500Name.getInstance(certificate.getSubjectX500Principal().getEncoded());
            // Uses the first CN of the certificate subject; a subject without a CN makes this
            // throw.
            signature.setName(((ASN1String) subject.getRDNs(BCStyle.CN)[0].getFirst().getValue()).getString());
            signature.setLocation(info.getLocation());
            signature.setReason(info.getReason());
            signature.setSignDate(Calendar.getInstance());
            // PDFBox runs the callback during saveIncremental, passing every byte except the
            // placeholder reserved for the signature.
            document.addSignature(signature, content -> cms(content, certificate));
            // An incremental save appends to the original bytes, which keeps the byte range
            // covered by the signature unchanged.
            document.saveIncremental(out);
        }
    }

    private byte[] cms(InputStream content, X509Certificate certificate) throws IOException {
        var signedAttributes = new ByteArrayOutputStream();
        // BouncyCastle writes the DER signed attributes, including the SHA-256 digest of the
        // content, into getOutputStream and then calls getSignature, so the card signs those
        // attributes and not the PDF itself.
        ContentSigner cardSigner = new ContentSigner() {
            public AlgorithmIdentifier getAlgorithmIdentifier() {
                // Must match the mechanism used in getSignature, or the algorithm declared in the
                // CMS would not match the signature value.
                return new DefaultSignatureAlgorithmIdentifierFinder().find(SupportedAlgorithm.SHA256withRSA.name());
            }

            public OutputStream getOutputStream() {
                return signedAttributes;
            }

            public byte[] getSignature() {
                return cps.sign(IgcSanteAlias.signature, signedAttributes.toByteArray(), SupportedAlgorithm.SHA256withRSA);
            }
        };
        try {
            var generator = new CMSSignedDataGenerator();
            generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build()).build(cardSigner, certificate));
            generator.addCertificate(new JcaX509CertificateHolder(certificate));
            // false makes the CMS detached: the PDF content is digested but not embedded in it.
            return generator.generate(new CMSProcessableByteArray(content.readAllBytes()), false).getEncoded();
        } catch (Exception ex) {
            // Wrapped because the PDFBox signing callback can only throw IOException.
            throw new IOException(ex.getMessage(), ex);
        }
    }
}
