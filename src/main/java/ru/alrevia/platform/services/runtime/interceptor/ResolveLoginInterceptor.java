/*
 * After unmarshalling, copies the authenticated user's login into the X-User protocol header.
 * Requests without a LoginSecurityContext are left untouched.
 */
package ru.alrevia.platform.services.runtime.interceptor;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;
import org.apache.cxf.security.LoginSecurityContext;
import org.apache.cxf.security.SecurityContext;
import org.apache.cxf.transport.http.Headers;

public class ResolveLoginInterceptor
extends AbstractPhaseInterceptor<Message> {

	public static final String HEADER_USER = "X-User";

	/**
	 * Constructor
	 */
	public ResolveLoginInterceptor() {
		// Runs in POST_UNMARSHAL, after an authentication step earlier in the chain has had the
		// chance to set the context.
		super(Phase.POST_UNMARSHAL);
	}

	@Override
	public void handleMessage(Message message) throws Fault {
		SecurityContext sc = message.get(SecurityContext.class);
		// No context means the service has no authentication; the message passes on unchanged.
		if (sc == null) return;
		if (sc instanceof LoginSecurityContext) {
			LoginSecurityContext lsc = (LoginSecurityContext)sc;
			String login = lsc.getUserPrincipal().getName();
			Map<String, List<String>> headers = Headers.getSetProtocolHeaders(message);
			// Replaces any X-User value the client sent with the principal's name.
			headers.put(HEADER_USER, Collections.singletonList(login));
		}
	}

}
