/*
 * Exposes a CPS card through the cryptolib's PKCS#11 library: it lists readers, reads
 * certificates, signs data and parses the cardholder's identity. Two pieces of state are shared
 * across calls. readerId is an optional chosen slot, and without it slot() falls back to the first
 * slot holding a card. session is the authenticated session that setPin opens and close ends.
 * setPin must succeed before sign, while getCertificate and readInfo open their own short-lived
 * session and need no PIN. Each PKCS#11 failure reaches callers as a CpsException that keeps the
 * original message, such as a CKR_ code name.
 */
package fr.solmedex.cps;

import static sun.security.pkcs11.wrapper.PKCS11Constants.*;

import fr.solmedex.cps.model.CardReaderInfo;
import fr.solmedex.cps.model.CpsCardInfo;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.CK_MECHANISM;
import sun.security.pkcs11.wrapper.PKCS11;
import sun.security.pkcs11.wrapper.PKCS11Exception;

/** Accès à la carte CPS par la librairie PKCS#11 de la cryptolib */
public class CpsFacade implements CpsOperationProviderSpi {

    /**
     * Loaded wrapper around the native library, shared by every call on this instance.
     */
    private final PKCS11 pkcs11;
    /**
     * Slot chosen with selectReader; while null, slot() uses the first slot that has a card.
     */
    private Long readerId;
    /**
     * Handle of the read-only session on which the user has logged in; null when no one is logged
     * in.
     */
    private Long session;

    /** @param library chemin de la librairie PKCS#11 */
    public CpsFacade(String library) {
        // Passes no initialization arguments and does not skip initialization, so the library is
        // initialized here; a bad path fails the constructor with a CpsException.
        this.pkcs11 = call(() -> PKCS11.getInstance(library, "C_GetFunctionList", null, false));
    }

    /** Retourne tous les lecteurs (slots PKCS#11) */
    public List<CardReaderInfo> getAvailableReaders() {
        return call(() -> {
            var readers = new ArrayList<CardReaderInfo>();
            // false lists every slot, including empty readers, so cardPresent is taken from each
            // slot's flags.
            for (long id : pkcs11.C_GetSlotList(false)) {
                var info = pkcs11.C_GetSlotInfo(id);
                // The slot description is a fixed-width, blank-padded field, hence the trim.
                readers.add(new CardReaderInfo(id, new String(info.slotDescription).trim(), (info.flags & CKF_TOKEN_PRESENT) != 0));
            }
            return readers;
        });
    }

    /** Choisit le lecteur à utiliser (sinon, le premier contenant une carte) */
    public void selectReader(Long readerId) {
        // Querying the slot rejects an unknown id, for example CKR_SLOT_ID_INVALID, before the
        // field is assigned, so the previous choice survives a failed selection.
        call(() -> pkcs11.C_GetSlotInfo(readerId));
        this.readerId = readerId;
    }

    /** Ouvre une session et y authentifie le porteur par son code PIN */
    public void setPin(char[] pin) {
        // Ends any earlier session first, so entering a PIN again replaces the login instead of
        // leaving a second session open.
        close();
        call(() -> {
            // Without CKF_RW_SESSION the session is read-only, which is why isLogged expects
            // CKS_RO_USER_FUNCTIONS.
            long opened = pkcs11.C_OpenSession(slot(), CKF_SERIAL_SESSION, null, null);
            try {
                pkcs11.C_Login(opened, CKU_USER, pin);
            } catch (PKCS11Exception ex) {
                pkcs11.C_CloseSession(opened);
                throw ex;
            }
            // Stored only after a successful login, so a non-null session always means an
            // authenticated one.
            session = opened;
            return null;
        });
    }

    /** Retourne true si le lecteur existe et contient une carte */
    public boolean isAvailable() {
        // Any failure, including the "Aucune carte CPS" CpsException from slot(), is reported as
        // false rather than thrown.
        try {
            return (pkcs11.C_GetSlotInfo(slot()).flags & CKF_TOKEN_PRESENT) != 0;
        } catch (Exception ex) {
            return false;
        }
    }

    /** Retourne true si une session authentifiée est ouverte */
    public boolean isLogged() {
        try {
            // If the card was removed, C_GetSessionInfo fails and the result is false.
            return session != null && pkcs11.C_GetSessionInfo(session).state == CKS_RO_USER_FUNCTIONS;
        } catch (PKCS11Exception ex) {
            return false;
        }
    }

    /** Déconnecte le porteur et ferme la session */
    public void close() {
        // If C_Logout fails, C_CloseSession is skipped, but finally still forgets the handle so
        // that a later setPin starts from a clean state.
        if (session != null) {
            try {
                pkcs11.C_Logout(session);
                pkcs11.C_CloseSession(session);
            } catch (PKCS11Exception ex) {
                // carte retirée
            } finally {
                session = null;
            }
        }
    }

    @Override
    public X509Certificate getCertificate(IgcSanteAlias alias) {
        // Uses a separate unauthenticated session closed in finally, so certificates can be read
        // without a PIN and without touching the login session.
        return call(() -> {
            long publicSession = pkcs11.C_OpenSession(slot(), CKF_SERIAL_SESSION, null, null);
            try {
                byte[] value = certificateAttribute(publicSession, alias, CKA_VALUE);
                return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(value));
            } finally {
                pkcs11.C_CloseSession(publicSession);
            }
        });
    }

    @Override
    public byte[] sign(IgcSanteAlias alias, byte[] data, SupportedAlgorithm algorithm) {
        // Fails early with a clear message instead of letting the card reject the operation.
        if (!isLogged()) {
            throw new CpsException("Code PIN non saisi");
        }
        return call(() -> {
            // Looks up the certificate by its label, reads its CKA_ID, then finds the private key
            // that has the same CKA_ID.
            long key = find(session, CKO_PRIVATE_KEY, CKA_ID, certificateAttribute(session, alias, CKA_ID));
            // Mechanisms such as CKM_SHA256_RSA_PKCS hash on the card, so data is the raw message
            // and not a digest.
            pkcs11.C_SignInit(session, new CK_MECHANISM(algorithm.getMechanism()), key);
            return pkcs11.C_Sign(session, data);
        });
    }

    /** Lit le porteur et, si selectActivity, son activité dans le certificat d'authentification */
    public CpsCardInfo readInfo(boolean selectActivity) {
        // Reads the authentication certificate, which needs no PIN, and parses its subject with
        // BouncyCastle.
        X500Name subject = X500Name.getInstance(getCertificate(IgcSanteAlias.authentication).getSubjectX500Principal().getEncoded());
        // Each field is null when its attribute is absent from the subject.
        return CpsCardInfo.builder()
            .nationalId(value(subject, BCStyle.SERIALNUMBER))
            .lastName(value(subject, BCStyle.SURNAME))
            .firstName(value(subject, BCStyle.GIVENNAME))
            .profession(value(subject, BCStyle.T))
            .structureId(selectActivity ? value(subject, BCStyle.OU) : null)
            .structureName(selectActivity ? value(subject, BCStyle.O) : null)
            .build();
    }

    /**
     * A reader chosen explicitly wins; otherwise C_GetSlotList(true) returns only slots with a
     * card, and the first one is used.
     */
    private long slot() throws PKCS11Exception {
        if (readerId != null) {
            return readerId;
        }
        long[] slots = pkcs11.C_GetSlotList(true);
        if (slots.length == 0) {
            // When rethrown through call, this message is kept because call copies getMessage.
            throw new CpsException("Aucune carte CPS");
        }
        return slots[0];
    }

    /**
     * Finds the first object of the given class whose attribute equals value, for example a
     * certificate whose CKA_LABEL is the alias label.
     */
    private long find(long session, long objectClass, long type, Object value) throws PKCS11Exception {
        pkcs11.C_FindObjectsInit(session, new CK_ATTRIBUTE[] {new CK_ATTRIBUTE(CKA_CLASS, objectClass), new CK_ATTRIBUTE(type, value)});
        long[] found = pkcs11.C_FindObjects(session, 1);
        // The search is finished before the result is checked, since a session may run only one
        // search at a time and later lookups on the same session need a new one.
        pkcs11.C_FindObjectsFinal(session);
        if (found.length == 0) {
            throw new CpsException("Introuvable sur la carte : " + value);
        }
        return found[0];
    }

    private byte[] certificateAttribute(long session, IgcSanteAlias alias, long type) throws PKCS11Exception {
        // The template holds only the attribute type; the wrapper fills in its value, for example
        // the DER certificate for CKA_VALUE or the key identifier for CKA_ID.
        CK_ATTRIBUTE[] template = {new CK_ATTRIBUTE(type)};
        pkcs11.C_GetAttributeValue(session, find(session, CKO_CERTIFICATE, CKA_LABEL, alias.getLabel()), template);
        return template[0].getByteArray();
    }

    private static String value(X500Name subject, ASN1ObjectIdentifier type) {
        var rdns = subject.getRDNs(type);
        // Takes the first attribute of the first RDN of that type and returns null when the
        // subject has none.
        return rdns.length == 0 ? null : ((ASN1String) rdns[0].getFirst().getValue()).getString();
    }

    /**
     * Turns any exception, checked or not, into a CpsException with the same message, so a PKCS#11
     * code name such as CKR_PIN_INCORRECT reaches the caller unchanged.
     */
    private static <T> T call(Callable<T> call) {
        try {
            return call.call();
        } catch (Exception ex) {
            throw new CpsException(ex.getMessage(), ex);
        }
    }
}
