/*
 * Registers, only when the SWAGGER profile is active, one OpenAPI group that documents the
 * controllers found under fr.solmedex.cps, which includes the /cps endpoints.
 */
package fr.solmedex.cps.proxy.configuration;

import org.springdoc.core.models.GroupedOpenApi;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

/**
 * Configuration de SWAGGER UI par défaut
 */
@Configuration
@Profile("SWAGGER")
public class CpsSwaggerConfiguration {
    @Bean
    public GroupedOpenApi cpsApi() {
        return GroupedOpenApi.builder()
            .group("DevBox-Sante CPS")
            .packagesToScan("fr.solmedex.cps")
            .build();
    }
}
