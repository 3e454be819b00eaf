package ru.alrevia.platform.core.support.runtime.cxf.security;

import java.security.Principal;

import org.apache.cxf.security.SecurityContext;
import org.apache.karaf.jaas.boot.principal.UserPrincipal;

/**
 * Security context базовой аутентификации
 */
public class AnonymousSecurityContext implements SecurityContext {

  //Публичные статические свойства
  /**
   * Имя признака запроса от сервиса отображения в заголовке http
   */
  public static final String HEADER_IS_DISPLAY_SERVICE_SERVICE = "NTX_IsDisplayServiceSchema";
  /**
   * Имя анонимного пользователя
   */
  public static final String ANONYMOUS_USER_NAME = "anonymous";

  //Скрытые свойства
  /**
   * Скрытый общедоступный анонимный пользователь АПС.
   */
  protected static Principal ANONYMOUS_USER = new UserPrincipal(ANONYMOUS_USER_NAME);

  /**
   * Возвращает общего анонимного пользователя АПС.
   *
   * @return Анонимный пользователь
   */
  public Principal getUserPrincipal() {
      return ANONYMOUS_USER;
  }

  /**
   * Проверка роли пользователя.
   */
  public boolean isUserInRole(final String role) {
      // No role checking with anonymous user
      return false;
  }

}
