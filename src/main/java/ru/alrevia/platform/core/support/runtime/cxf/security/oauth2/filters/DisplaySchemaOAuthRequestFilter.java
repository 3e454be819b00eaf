package ru.alrevia.platform.core.support.runtime.cxf.security.oauth2.filters;

import javax.annotation.Priority;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.PreMatching;
import javax.ws.rs.ext.Provider;

import org.apache.cxf.jaxrs.utils.JAXRSUtils;
import org.apache.cxf.rs.security.oauth2.filters.OAuthRequestFilter;

import ru.alrevia.platform.core.support.runtime.cxf.security.AnonymousSecurityContext;

/**
 * Фильтр OAuth2, не требующий аутентификации для анонимных запросов
 * и запросов от сервисов отображения.
 *
 */
@Provider
@PreMatching
@Priority(Priorities.AUTHENTICATION)
public class DisplaySchemaOAuthRequestFilter extends OAuthRequestFilter {

    /**
     * Переопределенная фильтрация авторизации. Проверяет является ли запрос анонимным или от сервиса отображения.
     * В противном случае вызываются основные родительские методы.
     */
    @Override
    public void filter(final ContainerRequestContext context) {
        // Не применяем фильтр OAuth2 для анонимной авторизации
        if (context.getSecurityContext() instanceof AnonymousSecurityContext) {
            return;
        }
        // Не применяем фильтр OAuth2 для обработки запросов от сервисов отображения
        if (getHeaderDisplayServiceSchema(context)) {
            return;
        }

        validateRequest(JAXRSUtils.getCurrentMessage());
    }

    /**
     * Возвращает признак того, является ли запрос от сервисов отображения
     */
    private boolean getHeaderDisplayServiceSchema(final ContainerRequestContext context) {
        // The mark that a schema interceptor puts on the message beside the header: the header
        // itself may come from any client.
        return Boolean.parseBoolean((String) JAXRSUtils.getCurrentMessage().get(AnonymousSecurityContext.HEADER_IS_DISPLAY_SERVICE_SERVICE));
    }
}
