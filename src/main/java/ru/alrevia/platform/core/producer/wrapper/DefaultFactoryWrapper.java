/*
 * Decorates a factory: it adds extra field definitions per output type, serves wrapped field lists
 * from a cache, and runs generation hooks around the origin's generate, while metadata getters
 * forward to the origin. Fields added under ANY_OUTPUT_TYPE apply to every output type, and each
 * addField empties the whole cache so the next getFields rebuilds. Generation runs in a fixed
 * order: the configured processor, then the OSGi plugins selected by GenerationProcessorService,
 * then the origin, then the plugins and the processor again.
 */
package ru.alrevia.platform.core.producer.wrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.esb.platform.runtime.base.connecting.generator.Generated;
import ru.alrevia.platform.base.objects.factory.AlreviaFactory;
import ru.alrevia.platform.base.objects.factory.AlreviaFactoryException;
import ru.alrevia.platform.base.objects.factory.AlreviaFactoryUtils;
import ru.alrevia.platform.core.producer.api.AlreviaWrappedFactory;

/**
 * Обертка фабрики. Позволяет расширять функциональность конкретной фабрики и получать параметры.
 * 
 *
 */
public class DefaultFactoryWrapper extends AbstractFactoryWrapper implements AlreviaWrappedFactory {
	private static final Logger log = LoggerFactory.getLogger(DefaultFactoryWrapper.class);
	/**
	 * Reserved output-type key for extras that apply to all output types; wrapFields merges these
	 * before the type-specific ones.
	 */
	public final static String ANY_OUTPUT_TYPE = "__all";
	protected AlreviaFactory origin;
	/**
	 * Output type, then field name, then the extra field; a second field with the same name for
	 * the same type replaces the first.
	 */
	protected Map<String,Map<String, FieldInfo>> extraFields = new HashMap<>();
	/**
	 * Output type mapped to the wrapped list built by wrapFields.
	 */
	protected Map<String,List<FieldInfo>> wrappedFieldsCache = new HashMap<>();
	
	public DefaultFactoryWrapper(AlreviaFactory origin) {
		super(origin);
		this.origin = origin;
	}

	@Override
	public void addField(String outputType, FieldInfo fieldInfo) {
		if(!extraFields.containsKey(outputType)) {
			extraFields.put(outputType, new HashMap<>());
		}
		extraFields.get(outputType).put(fieldInfo.getName(), fieldInfo);
		clearCache();
	}

	@Override
	public void addField(FieldInfo fieldInfo) {
		addField(ANY_OUTPUT_TYPE, fieldInfo);
		clearCache();
	}
	
	protected void clearCache() {
		synchronized (wrappedFieldsCache) {
			this.wrappedFieldsCache.clear();
		}
	}

	@Override
	public String getId() {
		return origin.getId();
	}

	@Override
	public String getType() {
		return origin.getType();
	}

	@Override
	public String getShortName() {
		return origin.getShortName();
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
	public String getCategory() {
		return origin.getCategory();
	}

	@Override
	public String getLabel() {
		return origin.getLabel();
	}

	@Override
	public List<OutputInfo> getOutputs() {
		return origin.getOutputs();
	}

	@Override
	public OutputInfo getDefaultOutput() {
		return origin.getDefaultOutput();
	}

	@Override
	public OutputInfo getOutputByType(String outputType) {
		return origin.getOutputByType(outputType);
	}
	
	public List<FieldInfo> getFields() {
		// Requires the origin to have a default output; that output's type selects the field list.
		return getFields(getDefaultOutput().getType());
	}

	@Override
	public List<FieldInfo> getFields(String outputType) {
		// The first request for an output type builds and caches its list; later requests return
		// that same list until an addField clears the cache.
		if(!wrappedFieldsCache.containsKey(outputType)) {
			wrapFields(outputType);
		}
		return this.wrappedFieldsCache.get(outputType);
	}
	
	protected void wrapFields(String outputType) {
		List<FieldInfo> result = new ArrayList<>();
		// An output type the origin does not know gets an empty list, which is cached as well, so
		// extras stored for it never show up.
		if(origin.getOutputByType(outputType)!=null) {
			Map<String, FieldInfo> extras = new HashMap<>();
			// Type-specific extras are put after the general ones, so on a shared name the
			// type-specific field wins: general a and b plus type-specific a give the type's a and
			// the general b.
			if(extraFields.containsKey(ANY_OUTPUT_TYPE)) {
				extras.putAll(extraFields.get(ANY_OUTPUT_TYPE));
			}
			if(extraFields.containsKey(outputType)) {
				extras.putAll(extraFields.get(outputType));
			}
			// Extras come first, in HashMap order, followed by the origin's fields in their own
			// order; an extra with the same name as an origin field does not remove it.
			result.addAll(extras.values());
			result.addAll(origin.getFields(outputType));
		}
		List<FieldInfo> wrappers = new LinkedList<>();
		for(FieldInfo fi : result) {
			// The cast requires every field that reports isRef to be a RefFieldInfo; otherwise a
			// ClassCastException is thrown.
			if(fi.isRef()) {
				wrappers.add( new RefFieldWrapper((RefFieldInfo) fi) );
			}else {
				wrappers.add( new FieldWrapper(fi) );
			}
		}
		wrappedFieldsCache.put(outputType, wrappers);
	}

	protected Map<String, Object> wrapParameters(Map<String, Object> parameters) {
		// Shallow copies, so the caller's map is left unchanged; for example, {x=1} becomes {x=1,
		// allProperties={x=1}}, and a null map throws here.
		Map<String, Object> result = new HashMap<String, Object>(parameters);
		Map<String, Object> properties = new HashMap<String, Object>(parameters);
		result.put("allProperties", properties);
		return result;
	}
	
	//вызываем базоыый метод, в который передаем "пусто" 
	public Generated generate(Map<String, Object> parameters) throws AlreviaFactoryException {
		return generate(null, parameters);
	}

	//так же вызываем базовый метод, передаем объект и "пусто"
	public Generated generate(String outputType, Map<String, Object> parameters) throws AlreviaFactoryException {
		return generate(outputType, null, parameters);
	}
	
	@Override
	//генерируем объект с обработкой процессором и плагинами до и после генерации
	public Generated generate(String outputType, String scope, Map<String, Object> parameters) throws AlreviaFactoryException {
		log.debug("generate :: processor is [{}]", (generationProcessor == null ? "" : "NOT ") + "null");
		// Unlike plugin errors, an exception from the processor's preGenerate propagates and stops
		// generation before the origin runs.
		if(generationProcessor != null) { 
			//если есть процессор генерации, то пертаем ему параметры и тип объекта фабрики
			generationProcessor.preGenerate(this, outputType, scope, getFactoryType(), parameters);
		}
		//запускаем все активные плагины, если такие есть
		preGenerateWithPlugins(outputType, scope, parameters);
		// Wrapping happens after the pre-hooks, so their changes to the caller's map reach the
		// origin; only the origin sees the allProperties entry.
		Generated g = origin.generate(outputType, scope, wrapParameters(parameters));
		//и ещё раз запускаем плагины генерации
		postGenerateWithPlugins(outputType, scope, parameters, g);
		if(generationProcessor!=null) {
			generationProcessor.postGenerate(this, outputType, scope, getFactoryType(), parameters, g);
		}
		return g;
	}

	
	protected void preGenerateWithPlugins(String outputType, String scope, Map<String, Object> parameters) {
		BundleContext bundleContext = FrameworkUtil.getBundle(getClass()).getBundleContext();
		try {
			// The singleton is set only when its OSGi component activates; before that the call
			// fails, the outer catch logs the error and no plugin runs.
			List<ServiceReference<GenerationProcessor>> refs = GenerationProcessorService.getInstance().getProcessorsRefs(this);
			log.debug("FOUND SERVICES: "+(refs==null?"0":refs.size()));
			if(refs == null) {
				return;
			}
			// Call order follows the order returned by the service, which is unspecified. An
			// exception from one plugin is logged and the loop goes on.
			for(ServiceReference<GenerationProcessor> r : refs) {
				try {
					// getService returns null for a service that has gone away; the resulting
					// exception is logged like any plugin failure, and ungetService still runs.
					GenerationProcessor processor = bundleContext.getService(r);
					processor.preGenerate(this, outputType, scope, getFactoryType(), parameters);
				}catch (Exception e){
					log.error("Error in generation plugin preGenerate", e);
					
				}finally{
					try {
						bundleContext.ungetService(r);
					} catch (Exception ee) {
						log.warn("Error ungetting service", ee);
					}
				}					
			}
		} catch (Exception e) {
			log.error("Error getting services", e);
		}
	}	

	/**
	 * Same selection and error handling as the pre phase, but the plugin list is fetched again, so
	 * a plugin added or removed between the phases can receive only one of the two calls.
	 */
	protected void postGenerateWithPlugins(String outputType, String scope, Map<String, Object> parameters, Generated generated) {
		BundleContext bundleContext = FrameworkUtil.getBundle(getClass()).getBundleContext();
		try {
			List<ServiceReference<GenerationProcessor>> refs = GenerationProcessorService.getInstance().getProcessorsRefs(this);
			log.debug("FOUND SERVICES: "+(refs==null?"0":refs.size()));
			if(refs == null) {
				return;
			}
			for(ServiceReference<GenerationProcessor> r : refs) {
				try {
					GenerationProcessor processor = bundleContext.getService(r);
					processor.postGenerate(this, outputType, scope, getFactoryType(), parameters, generated);
				}catch (Exception e){
					log.error("Error in generation plugin postGenerate", e);
					
				}finally{
					try {
						bundleContext.ungetService(r);
					} catch (Exception ee) {
						log.warn("Error ungetting service", ee);
					}
				}					
			}
		} catch (Exception e) {
			log.error("Error getting services", e);
		}
	}

	public AlreviaFactory getOrigin() {
		return origin;
	}

	@Override
	public Map<String, Object> getTypeInfo() {
		return this.origin.getTypeInfo();
	}

	@Override
	public String getJsonConfiguration() {
		// JSON строим сами с помощью утилитного метода
		return AlreviaFactoryUtils.getEffectiveJson(this);
	}

	@Override
	public String getJsonOrigin() {
		return this.origin.getJsonOrigin();
	}
	
	@Override
	public String getParent() {
		return this.origin.getParent();
	}

	@Override
	public boolean isAbstract() {
		return this.origin.isAbstract();
	}

	@Override
	public boolean isInternal() {
		return this.origin.isInternal();
	}
	
	@Override
	public boolean isDeprecated() {
		return this.origin.isDeprecated();
	}
}
