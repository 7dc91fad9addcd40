package fr.solmedex.cps.model;

import lombok.Builder;
import lombok.Getter;
import lombok.extern.jackson.Jacksonized;

/** Lieu et motif d'une signature PDF */
@Getter
@Builder
@Jacksonized
public class CpsPdfSignatureInfo {
    /**
     * Copied as given into the PDF signature dictionary; either may be null.
     */
    private String location;
    private String reason;
}
