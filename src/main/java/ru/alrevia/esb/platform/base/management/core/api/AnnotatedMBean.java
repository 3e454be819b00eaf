/*
 * StandardMBean introspects the interface and, while building the MBeanInfo, calls the protected
 * description, impact and parameter hooks overridden here. Each hook finds the matching annotation
 * on the interface method by name and parameter type names, searching the super-interfaces as
 * well. getMBeanInfo applies the export policy once and caches the result. getAttribute,
 * setAttribute and invoke check each request against that filtered info before handing it to
 * StandardMBean, so members dropped by the policy cannot be reached.
 */
package ru.alrevia.esb.platform.base.management.core.api;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.NotCompliantMBeanException;
import javax.management.ReflectionException;
import javax.management.StandardMBean;

/**
 * A standard MBean over the interface T whose MBeanInfo follows the annotations of T:
 * {@link Attribute} and {@link Operation} give descriptions and impact, {@link Parameter} gives
 * parameter names and descriptions, and {@link MBeanAnnotated} on T (or on an interface T extends)
 * chooses the {@link MBeanExportPolicy}. With ANNOTATED_ONLY, members without an annotation are
 * neither listed nor callable. As a DynamicMBean and MBeanRegistration it can be registered as an
 * OSGi service with a jmx.objectname property, which Karaf's MBean server publishes.
 */
public abstract class AnnotatedMBean<T> extends StandardMBean {

	protected AnnotatedMBean(Class<T> mbeanInterface) throws NotCompliantMBeanException {
		super(mbeanInterface);
	}

	/**
	 * An annotation on the interface, found through its super-interfaces, wins over one on the
	 * implementation class; with neither, ANNOTATION_ENRICH applies.
	 */
	public MBeanExportPolicy getExportPolicy() {
		MBeanAnnotated annotated = findTypeAnnotation(getMBeanInterface());
		if (annotated == null) {
			annotated = getClass().getAnnotation(MBeanAnnotated.class);
		}
		return annotated == null ? MBeanExportPolicy.ANNOTATION_ENRICH : annotated.policy();
	}

	/**
	 * The search is depth-first: the type itself, then each super-interface in declaration order,
	 * with its own parents before the next one. The first hit is returned.
	 */
	private static MBeanAnnotated findTypeAnnotation(Class<?> type) {
		MBeanAnnotated annotated = type.getAnnotation(MBeanAnnotated.class);
		if (annotated != null) {
			return annotated;
		}
		for (Class<?> parent : type.getInterfaces()) {
			annotated = findTypeAnnotation(parent);
			if (annotated != null) {
				return annotated;
			}
		}
		return null;
	}

	/**
	 * The annotation of the interface method with this name and signature, looked up through the
	 * interfaces it extends, since a redeclared method does not carry the annotation over.
	 */
	private static <A extends Annotation> A findMethodAnnotation(Class<?> type, String name, String[] signature, Class<A> annotationClass) {
		// Only this type's own methods are scanned here; a match without the annotation does not
		// stop the search, so the parents are still tried.
		for (Method method : type.getDeclaredMethods()) {
			if (method.getName().equals(name) && Arrays.equals(signatureOf(method), signature)) {
				A annotation = method.getAnnotation(annotationClass);
				if (annotation != null) {
					return annotation;
				}
			}
		}
		for (Class<?> parent : type.getInterfaces()) {
			A annotation = findMethodAnnotation(parent, name, signature, annotationClass);
			if (annotation != null) {
				return annotation;
			}
		}
		return null;
	}

	/**
	 * Class.getName yields the names JMX uses for types, e.g. int or [Ljava.lang.String;, so these
	 * signatures compare directly with those of MBeanParameterInfo.
	 */
	private static String[] signatureOf(Method method) {
		return Arrays.stream(method.getParameterTypes()).map(Class::getName).toArray(String[]::new);
	}

	private static String[] signatureOf(MBeanOperationInfo op) {
		return Arrays.stream(op.getSignature()).map(MBeanParameterInfo::getType).toArray(String[]::new);
	}

	private Operation operation(MBeanOperationInfo op) {
		return findMethodAnnotation(getMBeanInterface(), op.getName(), signatureOf(op), Operation.class);
	}

	/**
	 * The getter name is rebuilt from the attribute name: attribute Count gives getCount with no
	 * parameters, or isCount for an is-getter.
	 */
	private Attribute getterAnnotation(MBeanAttributeInfo info) {
		if (!info.isReadable()) {
			return null;
		}
		String prefix = info.isIs() ? "is" : "get";
		return findMethodAnnotation(getMBeanInterface(), prefix + info.getName(), new String[0], Attribute.class);
	}

	private Attribute setterAnnotation(MBeanAttributeInfo info) {
		if (!info.isWritable()) {
			return null;
		}
		// The setter takes exactly one parameter of the attribute's type, e.g. setCount(int) for
		// an int attribute Count.
		return findMethodAnnotation(getMBeanInterface(), "set" + info.getName(), new String[] {info.getType()}, Attribute.class);
	}

	/**
	 * getMethods also lists methods inherited from super-interfaces, so the method is found
	 * wherever it is declared. The parameter annotation is read at position sequence, and the
	 * first Parameter annotation there is used.
	 */
	private Parameter parameter(MBeanOperationInfo op, int sequence) {
		String[] signature = signatureOf(op);
		Method method = findMethod(getMBeanInterface(), op.getName(), signature);
		if (method == null) {
			return null;
		}
		for (Annotation annotation : method.getParameterAnnotations()[sequence]) {
			if (annotation instanceof Parameter) {
				return (Parameter) annotation;
			}
		}
		return null;
	}

	private static Method findMethod(Class<?> type, String name, String[] signature) {
		for (Method method : type.getMethods()) {
			if (method.getName().equals(name) && Arrays.equals(signatureOf(method), signature)) {
				return method;
			}
		}
		return null;
	}

	@Override
	protected String getDescription(MBeanAttributeInfo info) {
		// An attribute's description comes from its getter's annotation, else its setter's; an
		// empty desc falls back to the standard text.
		Attribute attribute = getterAnnotation(info);
		if (attribute == null) {
			attribute = setterAnnotation(info);
		}
		return attribute != null && !attribute.desc().isEmpty() ? attribute.desc() : super.getDescription(info);
	}

	@Override
	protected String getDescription(MBeanOperationInfo info) {
		Operation operation = operation(info);
		return operation != null && !operation.desc().isEmpty() ? operation.desc() : super.getDescription(info);
	}

	@Override
	protected int getImpact(MBeanOperationInfo info) {
		// Any Operation annotation decides the impact; only unannotated operations keep the impact
		// StandardMBean gives them.
		Operation operation = operation(info);
		return operation != null ? operation.impact() : super.getImpact(info);
	}

	@Override
	protected String getParameterName(MBeanOperationInfo op, MBeanParameterInfo param, int sequence) {
		Parameter parameter = parameter(op, sequence);
		return parameter != null ? parameter.name() : super.getParameterName(op, param, sequence);
	}

	@Override
	protected String getDescription(MBeanOperationInfo op, MBeanParameterInfo param, int sequence) {
		Parameter parameter = parameter(op, sequence);
		return parameter != null && !parameter.desc().isEmpty() ? parameter.desc() : super.getDescription(op, param, sequence);
	}

	/**
	 * The standard MBeanInfo with the annotation texts; with ANNOTATED_ONLY, members without an
	 * annotation are dropped, and an attribute keeps only its annotated accessors.
	 */
	@Override
	public MBeanInfo getMBeanInfo() {
		MBeanInfo cached = getCachedMBeanInfo();
		if (cached != null) {
			return cached;
		}
		// The superclass builds this info through the hooks above and caches it; caching the
		// filtered info below replaces that copy, so later calls get the filtered one.
		MBeanInfo info = super.getMBeanInfo();
		if (getExportPolicy() == MBeanExportPolicy.ANNOTATED_ONLY) {
			List<MBeanAttributeInfo> attributes = new ArrayList<>();
			for (MBeanAttributeInfo attribute : info.getAttributes()) {
				boolean readable = getterAnnotation(attribute) != null;
				boolean writable = setterAnnotation(attribute) != null;
				// An attribute with only an annotated getter becomes read-only and one with only
				// an annotated setter write-only. isIs is kept only while the getter survives,
				// because MBeanAttributeInfo rejects an is-getter on an unreadable attribute.
				if (readable || writable) {
					attributes.add(new MBeanAttributeInfo(attribute.getName(), attribute.getType(), attribute.getDescription(),
							readable, writable, readable && attribute.isIs(), attribute.getDescriptor()));
				}
			}
			List<MBeanOperationInfo> operations = new ArrayList<>();
			for (MBeanOperationInfo op : info.getOperations()) {
				if (operation(op) != null) {
					operations.add(op);
				}
			}
			// Constructors, notifications and the descriptor pass through unfiltered.
			info = new MBeanInfo(info.getClassName(), info.getDescription(), attributes.toArray(new MBeanAttributeInfo[0]),
					info.getConstructors(), operations.toArray(new MBeanOperationInfo[0]), info.getNotifications(), info.getDescriptor());
		}
		cacheMBeanInfo(info);
		return info;
	}

	/**
	 * A linear search by name over the exported attributes; after the first call getMBeanInfo
	 * returns the cached info.
	 */
	private MBeanAttributeInfo exportedAttribute(String name) {
		for (MBeanAttributeInfo attribute : getMBeanInfo().getAttributes()) {
			if (attribute.getName().equals(name)) {
				return attribute;
			}
		}
		return null;
	}

	@Override
	public Object getAttribute(String attribute) throws AttributeNotFoundException, MBeanException, ReflectionException {
		MBeanAttributeInfo info = exportedAttribute(attribute);
		// An attribute that the policy dropped or made write-only is refused here, before
		// StandardMBean would call its getter.
		if (info == null || !info.isReadable()) {
			throw new AttributeNotFoundException("No such attribute: " + attribute);
		}
		return super.getAttribute(attribute);
	}

	@Override
	public void setAttribute(javax.management.Attribute attribute)
			throws AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException {
		MBeanAttributeInfo info = exportedAttribute(attribute.getName());
		// The same check for writes: a dropped or read-only attribute is refused before its setter
		// is reached.
		if (info == null || !info.isWritable()) {
			throw new AttributeNotFoundException("No such writable attribute: " + attribute.getName());
		}
		super.setAttribute(attribute);
	}

	@Override
	public AttributeList getAttributes(String[] attributes) {
		AttributeList result = new AttributeList();
		// Each name goes through getAttribute so the policy check applies; a failure drops that
		// one name instead of failing the whole batch.
		for (String name : attributes) {
			try {
				result.add(new javax.management.Attribute(name, getAttribute(name)));
			} catch (Exception e) {
				// as in the standard MBean: an attribute that cannot be read is left out
			}
		}
		return result;
	}

	@Override
	public AttributeList setAttributes(AttributeList attributes) {
		AttributeList result = new AttributeList();
		// Only the attributes that were set end up in the result, so a caller can compare it with
		// the request.
		for (javax.management.Attribute attribute : attributes.asList()) {
			try {
				setAttribute(attribute);
				result.add(attribute);
			} catch (Exception e) {
				// as in the standard MBean: an attribute that cannot be set is left out
			}
		}
		return result;
	}

	@Override
	public Object invoke(String actionName, Object[] params, String[] signature) throws MBeanException, ReflectionException {
		// A null signature counts as no parameters, so such a call can only match a parameterless
		// operation.
		String[] wanted = signature == null ? new String[0] : signature;
		for (MBeanOperationInfo op : getMBeanInfo().getOperations()) {
			// Only an exported operation with the same name and exact parameter types is passed
			// on; anything else fails with a ReflectionException around NoSuchMethodException,
			// e.g. reset[int] for reset called with one int.
			if (op.getName().equals(actionName) && Arrays.equals(signatureOf(op), wanted)) {
				return super.invoke(actionName, params, signature);
			}
		}
		throw new ReflectionException(new NoSuchMethodException(actionName + Arrays.toString(wanted)),
				"No such operation: " + actionName);
	}
}
