package ru.alrevia.platform.core.support.runtime.cxf.jose;

import java.io.IOException;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.HttpHeaders;

import org.apache.cxf.jaxrs.utils.JAXRSUtils;
import org.apache.cxf.message.Message;
import org.apache.cxf.message.MessageUtils;
import org.apache.cxf.rs.security.jose.common.JoseConstants;
import org.apache.cxf.rs.security.jose.common.JoseException;
import org.apache.cxf.rs.security.jose.jaxrs.JwtAuthenticationFilter;
import org.apache.cxf.rs.security.jose.jwa.SignatureAlgorithm;
import org.apache.cxf.rs.security.jose.jwt.JwtToken;
import org.apache.cxf.security.SecurityContext;

import ru.alrevia.platform.core.support.runtime.cxf.ExtJwtTokenSecurityContext;
import ru.alrevia.platform.core.support.runtime.cxf.security.AnonymousSecurityContext;

/**
 * Расширение базового фильтра авторизации.
 * Необходимо для возможности вынесения из зоны контроля созд. вых. префиксов таких как /schema и т.п.
 *
 */
public class ExtJwtAuthenticationFilter extends JwtAuthenticationFilter {
    
    private static final String DEFAULT_AUTH_SCHEME = "JWT";
    
    private String expectedAuthScheme = DEFAULT_AUTH_SCHEME;
    
    private String regexp;
    
    @Override
    protected String getEncodedJwtToken(ContainerRequestContext requestContext) {
        String auth = requestContext.getHeaderString(HttpHeaders.AUTHORIZATION);
        String[] parts = auth == null ? null : auth.split(" ");
        if (parts != null && expectedAuthScheme.equals(parts[0]) && parts.length == 2) {
            return parts[1];
        }
        throw new JoseException(expectedAuthScheme + " scheme is expected");
    }
    
    @Override
    public void filter(ContainerRequestContext requestContext) throws IOException {
        // Не применяем фильтр JWT для анонимной авторизации
        if (!(requestContext.getSecurityContext() instanceof AnonymousSecurityContext)) {
            // Не применяем фильтр JWT для обработки запросов от сервисов отображения
            if (!getHeaderDisplayServiceSchema(requestContext)) {
                //Анализируем заголовок
                String encodedJwtToken = getEncodedJwtToken(requestContext);
                
                JwtToken token = super.getJwtToken(encodedJwtToken);
                
                SecurityContext securityContext = configureSecurityContext(token);
                if (securityContext != null) {
                    JAXRSUtils.getCurrentMessage().put(SecurityContext.class, securityContext);
                }
            }
        }
    }
    
    /**
     * Возвращает признак того, является ли запрос от сервисов отображения
     */
    private boolean getHeaderDisplayServiceSchema(ContainerRequestContext context) {
        // The mark that a schema interceptor puts on the message beside the header: the header
        // itself may come from any client.
        return Boolean.parseBoolean((String) JAXRSUtils.getCurrentMessage().get(AnonymousSecurityContext.HEADER_IS_DISPLAY_SERVICE_SERVICE));
    }
    
    public void setExpectedAuthScheme(String expectedAuthScheme) {
        this.expectedAuthScheme = expectedAuthScheme;
    }
    
    /**
     * Переопределенный метод установки контекста безопасности, который вместо SecurityContextImp использует
     * его модификацию для работы с нашей АПС
     */
    @Override
    protected SecurityContext configureSecurityContext(final JwtToken jwt) {
        Message m = JAXRSUtils.getCurrentMessage();
        // we might want to turn off securing the subject unless it is signed
        boolean enableUnsignedJwt = MessageUtils.getContextualBoolean(m, "rs.security.enable.unsigned-jwt.principal", false);
        if (jwt.getClaims().getSubject() != null && (isVerifiedWithAPublicKey(jwt) || enableUnsignedJwt)) {
            return new ExtJwtTokenSecurityContext(jwt, getRoleClaim(), regexp);
        }
        return null;
    }
    
    /**
     * Проверяет, что токен подписан алгоритмом с открытым ключом.
     *
     * @param jwt jwt token
     * @return True, если требуется подпись JWS и алгоритм подписи токена использует открытый ключ
     */
    private boolean isVerifiedWithAPublicKey(JwtToken jwt) {
        if (isJwsRequired()) {
            String alg = (String)jwt.getJwsHeader(JoseConstants.HEADER_ALGORITHM);
            SignatureAlgorithm sigAlg = SignatureAlgorithm.getAlgorithm(alg);
            return SignatureAlgorithm.isPublicKeyAlgorithm(sigAlg);
        }
        return false;
    }
    
    public void setRegexp(String regexp) {
        this.regexp = regexp;
    }
}
