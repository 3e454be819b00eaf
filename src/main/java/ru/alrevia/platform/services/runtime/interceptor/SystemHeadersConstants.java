package ru.alrevia.platform.services.runtime.interceptor;

/**
 * Header names shared by the interceptors. The three system header names have the same values as
 * in ResolveProfileNameInterceptor.
 */
@Deprecated(since = "1.10", forRemoval = true)
public class SystemHeadersConstants {

	/** Заголовок в который записывается username */
	public static final String HEADER_USER_LOGIN = "X-ForwardedUser";

	/** Заголовок в который записывается id пользователя */
	public static final String HEADER_USER_ID = "X-ForwardedUserId";

	/** Заголовок в который записывается имя проекта */
	public static final String HEADER_SYSTEM_NAME = "X-SystemName";

	/** Заголовок в который записывается uuid проекта */
	public static final String HEADER_SYSTEM_UUID = "X-SystemUuid";

	/** Заголовок в который записывается id проекта */
	public static final String HEADER_SYSTEM_ID = "X-SystemId";

    /** Заголовок в который записывается info запроса schema */
    public static final String HEADER_IS_DISPLAY_SERVICE_SERVICE = "NTX_IsDisplayServiceSchema";

	/**
	 * Holds constants only and cannot be instantiated.
	 */
	private SystemHeadersConstants() {}
}
