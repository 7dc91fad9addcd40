package fr.solmedex.cps;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** Les deux bi-clés IGC-Santé de la carte CPS et le libellé PKCS#11 de leur certificat */
@Getter
@AllArgsConstructor
public enum IgcSanteAlias {
    authentication("Certificat d'Authentification CPS"),
    signature("Certificat de Signature CPS");

    /**
     * Must equal the CKA_LABEL on the card exactly, accents included.
     */
    private final String label;
}
