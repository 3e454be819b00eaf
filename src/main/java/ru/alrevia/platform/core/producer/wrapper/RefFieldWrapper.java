/*
 * Reference-field variant of FieldWrapper; each reference getter casts the stored origin back to
 * RefFieldInfo, which the constructor's parameter type guarantees.
 */
package ru.alrevia.platform.core.producer.wrapper;

import ru.alrevia.platform.base.objects.factory.AlreviaFactory;

public class RefFieldWrapper extends FieldWrapper implements AlreviaFactory.RefFieldInfo {
	
	public RefFieldWrapper(AlreviaFactory.RefFieldInfo origin) {
		super(origin);
	}

	@Override
	public boolean isBackRef() {
		return ((AlreviaFactory.RefFieldInfo)origin).isBackRef();
	}

	@Override
	public boolean isRefByValueOnly() {
		return ((AlreviaFactory.RefFieldInfo)origin).isRefByValueOnly();
	}

	@Override
	public String getRefField() {
		return ((AlreviaFactory.RefFieldInfo)origin).getRefField();
	}
	
	
	
}
