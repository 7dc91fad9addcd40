/*
 * Under the cpsAgent profile, a servlet filter is registered that guards every request with a
 * password generated at each context start. Requests from the IPv4 loopback address skip any
 * check, and can read the password from a path ending in /cps/password. All other callers must
 * send it as the password part of HTTP Basic credentials. Requests that pass go on down the filter
 * chain.
 */
package fr.solmedex.cps.proxy.configuration;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.tomcat.util.codec.binary.Base64;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.core.annotation.Order;

@Configuration
@Profile("cpsAgent")
public class CpsAgentConfiguration {

    @Order(1)
    @Bean
    public CpsAgentSecurityFilter cpsAgentSecurityFilter() {
        // A random UUID string, so the password changes on every restart and is held only in this
        // bean.
        return new CpsAgentSecurityFilter(UUID.randomUUID().toString());
    }

    public static class CpsAgentSecurityFilter implements Filter {

        private static final String LOCALHOST_ADDRESS = "127.0.0.1";
        private static final String LOCAL_PASSWORD_URI = "/cps/password";
        private final String password;

        public CpsAgentSecurityFilter(String password) {
            this.password = password;
        }

        @Override
        public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain) throws IOException, ServletException {

            final String remoteAddr = request.getRemoteAddr();

            HttpServletRequest httpRequest = (HttpServletRequest) request;
            HttpServletResponse httpResponse = (HttpServletResponse) response;

            // Local clients may read the generated password; remote ones must send it via basic auth
            if (remoteAddr.equals(LOCALHOST_ADDRESS)) {
                // Local requests to any other path fall through to the chain without a header
                // check.
                if (httpRequest.getRequestURI().endsWith(LOCAL_PASSWORD_URI)) {
                    response.getOutputStream()
                            .write(password.getBytes());
                    response.flushBuffer();
                    return;
                }
            } else {
                final String auth = httpRequest.getHeader("Authorization");
                if (auth == null) {
                    sendAuthenticationError(httpResponse);
                    return;
                }

                // A positive index only requires some scheme word before the first space; the
                // scheme name itself is not checked.
                final int index = auth.indexOf(' ');
                if (index > 0) {
                    final String decodedAuth = new String(Base64.decodeBase64(auth.substring(index)), StandardCharsets.UTF_8);

                    // The user name is ignored; "agent:abc" gives two parts and is checked against
                    // "abc", while "agent:" gives one part, since trailing empty strings are
                    // dropped, and is rejected.
                    String[] credentials = decodedAuth.split(":");

                    if (credentials.length != 2 || !password.equals(credentials[1])) {
                        sendAuthenticationError(httpResponse);
                        return;
                    }
                } else {
                    sendAuthenticationError(httpResponse);
                    return;
                }
            }

            chain.doFilter(request, response);
        }

        private void sendAuthenticationError(final HttpServletResponse httpResponse) throws IOException {
            // The challenge header makes Basic clients prompt for credentials before the 401 is
            // sent.
            httpResponse.setHeader("WWW-Authenticate", "Basic realm=\"CpsAgentLocal\"");
            httpResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Se connecter localement ou avec une basic auth valide");
        }

    }
}
