package fr.solmedex.cps.proxy;

import fr.solmedex.cps.CpsFacade;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Lazy;

/** Démarrage du service cps-proxy */
@SpringBootApplication
public class CpsProxyApplication {

    public static void main(String[] args) {
        SpringApplication.run(CpsProxyApplication.class, args);
    }

    /** La {@link CpsFacade} sur la librairie PKCS#11 de la cryptolib, créée au premier appel à la carte */
    @Bean
    @Lazy
    public CpsFacade cpsFacade(@Value("${cps.pkcs11.library}") String library) {
        // @Lazy defers loading the PKCS#11 library to the first use, so the application starts
        // even when the library cannot be loaded.
        return new CpsFacade(library);
    }
}
