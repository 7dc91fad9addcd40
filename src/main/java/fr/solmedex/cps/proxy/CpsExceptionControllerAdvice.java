package fr.solmedex.cps.proxy;

import fr.solmedex.cps.CpsException;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * Intercepte les {@link CpsException}
 */
@RestControllerAdvice
public class CpsExceptionControllerAdvice {

    private static final Logger log = LoggerFactory.getLogger(CpsExceptionControllerAdvice.class);

    /**
     * Intercepte les {@link CpsException}
     *
     * @param ex l'exception interceptée
     * @return une réponse 400 décrivant l'erreur
     */
    @ExceptionHandler(CpsException.class)
    public ResponseEntity<CpsError> handleException(CpsException ex) {
        // Logged at info level with the stack trace. Every CpsException becomes a 400 response,
        // not a 500.
        log.info(ex.getMessage(), ex);
        return ResponseEntity.badRequest().body(toError(ex));
    }

    /**
     * The name is the simple class name, so a subclass of CpsException shows its own name in the
     * body.
     */
    private static CpsError toError(CpsException ex) {
        return CpsError.builder()
            .name(ex.getClass().getSimpleName())
            .errorMessage(ex.getMessage())
            .build();
    }

    /**
     * Représente une erreur trouver à partir d'une {@link CpsException}
     *
     * @param name nom simple de la classe de l'exception
     * @param errorMessage l'erreur obtenu lors de l'exception
     */
    @Builder
    @Getter
    @AllArgsConstructor
    public static class CpsError {
        /**
         * Both fields are serialised into the JSON body through the Lombok getters.
         */
        private String name;
        private String errorMessage;
    }
}
