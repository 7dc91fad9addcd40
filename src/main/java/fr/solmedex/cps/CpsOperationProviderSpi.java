package fr.solmedex.cps;

import static sun.security.pkcs11.wrapper.PKCS11Constants.*;

import java.security.cert.X509Certificate;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** Opérations de la carte CPS utilisées par le dmp-security-with-agent */
public interface CpsOperationProviderSpi {

    /** Retourne le certificat de la bi-clé de l'alias */
    X509Certificate getCertificate(IgcSanteAlias alias);

    /** Signe les données avec la clé privée de l'alias */
    byte[] sign(IgcSanteAlias alias, byte[] data, SupportedAlgorithm algorithm);

    /** Algorithmes de signature et leur mécanisme PKCS#11 */
    @Getter
    @AllArgsConstructor
    enum SupportedAlgorithm {
        /**
         * The mechanisms hash on the card, so callers pass raw data; the names match the JCA
         * algorithms used to verify.
         */
        SHA1withRSA(CKM_SHA1_RSA_PKCS),
        SHA256withRSA(CKM_SHA256_RSA_PKCS);

        private final long mechanism;
    }
}
