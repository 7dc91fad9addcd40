/*
 * Exposes a smart-card facade over HTTP under /cps, with each endpoint forwarding to the single
 * CpsFacade given at construction. That facade holds the reader selection, PIN and session state
 * that every call shares. A client can pick a reader and log in through the login endpoint, then
 * read card data, fetch certificates, or sign raw bytes or uploaded PDF files, and close ends the
 * session. Checked exceptions from certificate encoding and PDF streaming are rethrown as
 * CpsException, which the package's exception advice turns into a 400 reply carrying the
 * exception's simple class name and message.
 */
package fr.solmedex.cps.proxy;

import fr.solmedex.cps.CpsException;
import fr.solmedex.cps.CpsFacade;
import fr.solmedex.cps.CpsOperationProviderSpi;
import fr.solmedex.cps.IgcSanteAlias;
import fr.solmedex.cps.model.CardReaderInfo;
import fr.solmedex.cps.model.CpsCardInfo;
import fr.solmedex.cps.model.CpsPdfSignatureInfo;
import fr.solmedex.cps.pdf.PdfSigner;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.cert.CertificateEncodingException;
import java.util.Base64;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Couche REST de la librarie CPS
 */
@RestController
@RequestMapping(path = "/cps")
public class CpsProxy {

    private static final Logger log = LoggerFactory.getLogger(CpsProxy.class);

    /**
     * Shared by all endpoints; the PdfSigner built in the constructor wraps this same instance, so
     * PDF signatures go through the same reader and session as the other calls.
     */
    private CpsFacade cps;
    private PdfSigner pdfSigner;

    /**
     * Constructeur de la class.
     * Initialise le proxy à partir d'une {@link CpsFacade}
     *
     * @param cps {@link CpsFacade}
     */
    public CpsProxy(@Lazy CpsFacade cps) {
        // Because of @Lazy, Spring injects a proxy here and resolves the real facade bean only
        // when one of its methods is first invoked.
        this.cps = cps;
        this.pdfSigner = new PdfSigner(cps);
    }

    @Operation(summary = "Ferme la session CPS en cours")
    @GetMapping(path = "/close")
    public void close() {
        this.cps.close();
    }

    @Operation(summary = "Permet d'obtenir la disponibilité de la carte CPS. Retourne true si le lecteur est branché, a une carte CPS insérée et une session utilisateur authentifiée")
    @GetMapping(path = "/isLogged")
    public boolean isLogged() {
        return this.cps.isLogged();
    }

    @Operation(summary = "Retourne les informations des lecteurs de cartes disponibles.")
    @GetMapping(path = "/readersInfo", produces = {"application/json"})
    public List<CardReaderInfo> getReadersInfo() {
        return this.cps.getAvailableReaders();
    }

    @Operation(summary = "Permet de saisir le code pin de la carte dans le lecteur spécifié par son Id")
    @PostMapping(path = "/login", consumes = MediaType.APPLICATION_FORM_URLENCODED_VALUE)
    public boolean login(@RequestParam String pin, @RequestParam(required = false) Long readerId) {
        // readerId is optional; when it is absent, the PIN goes to whichever reader the facade
        // already has selected.
        if (readerId != null) {
            this.cps.selectReader(readerId);
        }
        // The returned boolean is the session state read back after the PIN is set, not a result
        // returned by setPin itself.
        this.cps.setPin(pin.toCharArray());
        return this.cps.isLogged();
    }

    @Operation(summary = "Permet d'obtenir la disponibilité de la carte CPS. Retourne true si le lecteur est branché et a une carte CPS insérée.")
    @GetMapping(path = "/isAvailable")
    public boolean isAvailable() {
        return this.cps.isAvailable();
    }

    @Operation(summary = "Permet d'obtenir le certificat de signature contenu dans la carte CPS selon son alias (authentication | signature)")
    @GetMapping("/certificate/{alias}")
    public String getCertificate(@PathVariable IgcSanteAlias alias) {
        try {
            // Base64 turns the certificate's encoded bytes into text, so the reply body is a plain
            // string.
            return Base64.getEncoder().encodeToString(this.cps.getCertificate(alias).getEncoded());
        } catch (CertificateEncodingException ex) {
            // Rethrowing as CpsException lets the advice answer with a 400 and the encoding
            // error's message.
            throw new CpsException(ex.getMessage());
        }
    }

    @Operation(summary = "Permet d'obtenir les infos de la carte CPS décrites dans le fichier de description des données métiers CPS3")
    @GetMapping(path = "/cardInfo", produces = {"application/json"}) @Deprecated
    public CpsCardInfo readInfo() {
        // Kept for older clients, this endpoint gives the same result as
        // /readCpsCardInfoWithSelectActivity.
        return readInfoAndSelectActivity();
    }

    @Operation(summary = "Permet d'obtenir les infos de la carte CPS décrites dans le fichier de description des données métiers CPS3 sans sélection de l'activité")
    @GetMapping(path = "/readCpsCardInfoWithoutSelectActivity", produces = {"application/json"})
    public CpsCardInfo readInfoWithoutSelectActivity() {
        // The flag passed to readInfo chooses whether an activity is selected; false here, true in
        // the next endpoint.
        return this.cps.readInfo(false);
    }

    @Operation(summary = "Permet d'obtenir les infos de la carte CPS avec la possibilité de choisir une activité.")
    @GetMapping(path = "/readCpsCardInfoWithSelectActivity", produces = {"application/json"})
    public CpsCardInfo readInfoAndSelectActivity() {
        return this.cps.readInfo(true);
    }

    @Operation(summary = "Permet d'ajouter une signature au PDF à l'aide de la carte CPS (https://helpx.adobe.com/fr/acrobat/using/signing-pdfs.html)")
    @PostMapping(value = "/signPdf", consumes = MediaType.MULTIPART_FORM_DATA_VALUE, produces = MediaType.APPLICATION_PDF_VALUE)
    public ResponseEntity<byte[]> signPdf(
        @RequestParam(required = false) String location,
        @RequestParam(required = false) String reason,
        @RequestPart(required = false) @Parameter(content=@Content(mediaType="application/json", schema=@Schema(implementation=CpsPdfSignatureInfo.class))) CpsPdfSignatureInfo signatureInfo,
        @RequestPart @Parameter(content=@Content(mediaType="application/pdf")) MultipartFile file,
        HttpServletResponse response) {
        try {
            // A JSON signatureInfo part takes precedence and the location and reason parameters
            // are then ignored; for example, a part with reason "A" plus a parameter reason "B"
            // signs with "A".
            CpsPdfSignatureInfo pdfSignatureInfo = signatureInfo != null ? signatureInfo : CpsPdfSignatureInfo.builder().location(location).reason(reason).build();
            // The whole signed PDF is buffered in memory before it is returned as the body.
            var out = new ByteArrayOutputStream();
            this.pdfSigner.sign(file.getInputStream(), pdfSignatureInfo, out);

            response.setContentType(MediaType.APPLICATION_PDF_VALUE);
            // The attachment disposition makes browsers save the result as signed.pdf instead of
            // displaying it.
            response.setHeader(HttpHeaders.CONTENT_DISPOSITION,"attachment; filename=\"signed.pdf\"");
            return ResponseEntity.ok().body(out.toByteArray());
        } catch (IOException ex) {
            // Covers failures reading the upload or writing the signed output; the cause is kept
            // on the CpsException.
            throw new CpsException(ex.getMessage(), ex);
        }
    }
    
    @Operation(summary = "Permet de signer un message en utilisant les clés de la carte CPS utilisé par le dmp-security-with-agent")
    @PostMapping(path = "/sign/for/{alias}/with/{algorithm}")
    public byte[] sign(@PathVariable IgcSanteAlias alias, @PathVariable CpsOperationProviderSpi.SupportedAlgorithm algorithm, @RequestBody byte[] data) {
        // Only the alias and algorithm are logged, never the data being signed.
        log.debug("sign with alias {} and {}", alias, algorithm);
        return this.cps.sign(alias, data, algorithm);
    }
}
