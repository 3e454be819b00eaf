/*
 * Takes the standard WSDLGetInterceptor out of each message's chain while the message passes
 * through the "read" phase. Once removed, that interceptor does not run for this message.
 */
package ru.alrevia.platform.services.runtime.interceptor;

import org.apache.cxf.frontend.WSDLGetInterceptor;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.interceptor.Interceptor;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;

/**
 * Фикс стандартного интерцептора org.apache.cxf.frontend.WSDLGetInterceptor:
 * удаляет его из цепочки интерцепторов сообщения.
 */
public class DisableWSDLGetInterceptor
extends AbstractPhaseInterceptor<Message> {

	public static final DisableWSDLGetInterceptor INSTANCE;

	static {
		INSTANCE = new DisableWSDLGetInterceptor();
	}

	public static final String DOCUMENT_HOLDER
	= DisableWSDLGetInterceptor.class.getName() + ".documentHolder";

	public DisableWSDLGetInterceptor() {
		super("read");
		// Drops any ordering ties to WSDLGetInterceptor, so this interceptor's position does not
		// depend on the one it removes.
		getBefore().remove(WSDLGetInterceptor.class.getName());
		getAfter().remove(WSDLGetInterceptor.class.getName());
	}

	@Override
	public void handleMessage(Message message) throws Fault {
		// The chain is per message, so the removal must be repeated for every message.
		message.getInterceptorChain().remove((Interceptor<? extends Message>) WSDLGetInterceptor.INSTANCE);
	}

}
