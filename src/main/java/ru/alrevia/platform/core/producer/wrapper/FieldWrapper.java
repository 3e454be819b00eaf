/*
 * Field description that delegates every property to the wrapped field, except that the default
 * value is passed through a shared data processor service and the JSON origin is returned as a
 * copy.
 */
package ru.alrevia.platform.core.producer.wrapper;

import com.google.gson.JsonObject;

import ru.alrevia.platform.base.objects.factory.AlreviaFactory;
import ru.alrevia.platform.core.producer.impl.AlreviaFactoryDataProcessorService;

public class FieldWrapper implements AlreviaFactory.FieldInfo {
	protected AlreviaFactory.FieldInfo origin;

	public FieldWrapper(AlreviaFactory.FieldInfo origin) {
		this.origin = origin;
	}

	@Override
	public String getName() {
		return origin.getName();
	}

	@Override
	public String getType() {
		return origin.getType();
	}

	@Override
	public String getDisplayName() {
		return origin.getDisplayName();
	}

	@Override
	public String getDescription() {
		return origin.getDescription();
	}

	@Override
	public boolean isImmutable() {
		return origin.isImmutable();
	}

	@Override
	public boolean isRequired() {
		return origin.isRequired();
	}

	@Override
	public Object getDefaultValue() {
		// Processed again on every call and never cached, so each read goes through the service
		// instance.
		Object result = AlreviaFactoryDataProcessorService.getInstance().processDefaultValue(origin.getDefaultValue());
		return result;
	}

	@Override
	public boolean isConditional() {
		return origin.isConditional();
	}

	@Override
	public String getCondition() {
		return origin.getCondition();
	}

	@Override
	public boolean isRef() {
		return origin.isRef();
	}

	@Override
	public JsonObject getJsonOrigin() {
		try {
			// The deep copy keeps callers from changing the origin's JSON; any exception, such as
			// a null origin JSON, yields a new empty object instead.
			return origin.getJsonOrigin().deepCopy();
		}catch (Exception e) {
			return new JsonObject();
		}
	}
	
	
	
	
}
