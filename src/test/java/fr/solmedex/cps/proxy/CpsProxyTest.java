/*
 * Spring Boot integration tests that drive the cps endpoints through MockMvc against the real
 * facade, so a card must be in a reader. They also need the card's signature certificate in DER
 * form under target/cps-card. The facade is a single bean whose login session persists across
 * requests and across tests. For that reason, tests that depend on being logged in or out log in
 * or call close themselves rather than relying on test order.
 */
package fr.solmedex.cps.proxy;

import static org.junit.jupiter.api.Assertions.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.Certificate;
import java.util.Base64;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

@SpringBootTest
@AutoConfigureMockMvc
@ActiveProfiles({"cpsAgent", "SWAGGER"})
class CpsProxyTest {

    // The path names the signature alias and SHA256withRSA, which the verifier below also uses.
    private static final String SIGN = "/cps/sign/for/signature/with/SHA256withRSA";

    @Autowired
    private MockMvc mvc;

    private ResultActions call(String path) throws Exception {
        return mvc.perform(get(path));
    }

    // Posts a form-encoded body carrying pin and, optionally, readerId.
    private ResultActions login(String form) throws Exception {
        return mvc.perform(post("/cps/login").contentType("application/x-www-form-urlencoded").content(form));
    }

    // The expected signature certificate, compared with what the card returns and used to verify
    // signatures.
    private static Certificate cardSignatureCertificate() throws Exception {
        return CertificateFactory.getInstance("X.509").generateCertificate(Files.newInputStream(Path.of("target/cps-card/signature.der")));
    }

    @Test
    void readersAndAvailability() throws Exception {
        // Requires the first reader to hold a card.
        call("/cps/readersInfo").andExpect(jsonPath("$[0].cardPresent").value(true));
        call("/cps/isAvailable").andExpect(content().string("true"));
    }

    @Test
    void loginAndClose() throws Exception {
        // An unknown slot id is expected to fail with the PKCS#11 code name as errorMessage.
        login("pin=1234&readerId=-1").andExpect(jsonPath("$.errorMessage").value("CKR_SLOT_ID_INVALID"));
        // A wrong PIN gives 400, and isLogged stays false because setPin closes the session it
        // opened when login fails.
        login("pin=0000").andExpect(status().isBadRequest()).andExpect(jsonPath("$.errorMessage").value("CKR_PIN_INCORRECT"));
        call("/cps/isLogged").andExpect(content().string("false"));
        login("pin=1234").andExpect(content().string("true"));
        call("/cps/isLogged").andExpect(content().string("true"));
        call("/cps/close");
        call("/cps/isLogged").andExpect(content().string("false"));
    }

    @Test
    void certificateAndCardInfo() throws Exception {
        // The certificate comes back as Base64 of its DER encoding.
        String base64 = call("/cps/certificate/signature").andReturn().getResponse().getContentAsString();
        assertArrayEquals(cardSignatureCertificate().getEncoded(), Base64.getDecoder().decode(base64));
        // The JSON comparison is lenient, so this checks the listed fields and ignores any others.
        call("/cps/cardInfo").andExpect(content().json("""
            {"nationalId":"810001234567","lastName":"MARTIN","firstName":"Jean","profession":"10","structureId":"499700001","structureName":"Cabinet Martin"}"""));
        // Without activity selection the structure fields are null, while identity fields are
        // still read.
        call("/cps/readCpsCardInfoWithoutSelectActivity").andExpect(content().json("""
            {"nationalId":"810001234567","lastName":"MARTIN","structureId":null,"structureName":null}"""));
    }

    @Test
    void signNeedsLoginAndVerifiesWithTheCertificate() throws Exception {
        byte[] data = "ordonnance".getBytes();
        // Logs out first, since an earlier test may have left a session open on the shared facade.
        call("/cps/close");
        mvc.perform(post(SIGN).content(data)).andExpect(status().isBadRequest());
        login("pin=1234");
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(cardSignatureCertificate());
        verifier.update(data);
        // Verifying over the raw data shows that the card hashes with SHA-256 before signing.
        assertTrue(verifier.verify(mvc.perform(post(SIGN).content(data)).andReturn().getResponse().getContentAsByteArray()));
    }

    @Test
    void signPdf() throws Exception {
        login("pin=1234");
        var pdf = new ByteArrayOutputStream();
        // Builds a minimal one-page PDF to sign.
        try (PDDocument document = new PDDocument()) {
            document.addPage(new PDPage());
            document.save(pdf);
        }
        var info = new MockMultipartFile("signatureInfo", "", "application/json", """
            {"location":"Paris","reason":"Ordonnance"}""".getBytes());
        byte[] signed = mvc.perform(multipart("/cps/signPdf").file(new MockMultipartFile("file", pdf.toByteArray())).file(info)).andReturn().getResponse().getContentAsByteArray();
        try (PDDocument document = Loader.loadPDF(signed)) {
            var signature = document.getLastSignatureDictionary();
            assertEquals("Paris", signature.getLocation());
            assertEquals("Ordonnance", signature.getReason());
            // Rebuilds the detached CMS from the signed byte ranges and checks it against the
            // card's public key.
            var cms = new CMSSignedData(new CMSProcessableByteArray(signature.getSignedContent(signed)), new ByteArrayInputStream(signature.getContents(signed)));
            assertTrue(cms.getSignerInfos().iterator().next().verify(new JcaSimpleSignerInfoVerifierBuilder().build(cardSignatureCertificate().getPublicKey())));
        }
        // Content that is not a PDF, sent without signatureInfo, must be rejected with 400.
        mvc.perform(multipart("/cps/signPdf").file(new MockMultipartFile("file", "texte".getBytes()))).andExpect(status().isBadRequest());
    }

    @Test
    void cpsAgentGivesThePasswordLocallyAndAsksItRemotely() throws Exception {
        String password = call("/cps/password").andReturn().getResponse().getContentAsString();
        mvc.perform(get("/cps/isAvailable").remoteAddress("192.0.2.10")).andExpect(status().isUnauthorized());
        // Tries a wrong secret, then the password returned by /cps/password, both as Basic
        // credentials for the user cps from a remote address.
        for (String secret : new String[] {"wrong", password}) {
            String auth = "Basic " + Base64.getEncoder().encodeToString(("cps:" + secret).getBytes());
            // Reference equality is enough here because the loop element is the same String object
            // as password.
            mvc.perform(get("/cps/isAvailable").remoteAddress("192.0.2.10").header("Authorization", auth)).andExpect(status().is(secret == password ? 200 : 401));
        }
    }

    @Test
    void swaggerDescribesTheCpsOperations() throws Exception {
        // Checks that the CPS group in the API docs lists the close endpoint.
        mvc.perform(get("/v3/api-docs/{group}", "DevBox-Sante CPS")).andExpect(jsonPath("$.paths['/cps/close']").exists());
    }
}
