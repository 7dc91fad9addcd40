package fr.solmedex.cps;

/** Erreur d'accès à la carte CPS */
public class CpsException extends RuntimeException {

    public CpsException(String message) {
        super(message);
    }

    /**
     * Keeps the PKCS#11, certificate or parsing error as the cause.
     */
    public CpsException(String message, Throwable cause) {
        super(message, cause);
    }
}
