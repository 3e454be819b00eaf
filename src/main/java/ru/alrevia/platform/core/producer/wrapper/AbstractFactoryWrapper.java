package ru.alrevia.platform.core.producer.wrapper;

import java.util.Map;

import ru.alrevia.esb.platform.runtime.base.connecting.generator.Generated;
import ru.alrevia.platform.base.objects.factory.AlreviaFactory;
import ru.alrevia.platform.base.objects.factory.AlreviaFactoryException;
import ru.alrevia.platform.core.producer.api.AlreviaWrappedFactory;

/**
 * Обертка фабрики. Позволяет расширять функциональность конкретной фабрики и получать параметры.
 * 
 *
 */
public abstract class AbstractFactoryWrapper implements AlreviaWrappedFactory {

	/**
	 * Процессор генерации произзвольных типов объектов
	 * 
	 *
	 */
	public interface GenerationProcessor {

		/**
		 * Свойство сервиса с идентификатором плагина,
		 * по которому плагин может быть указан в списке плагинов фабрики
		 */
		public static final String PROP_PROCESSOR_ID = "generation.plugin.id";		

		/**
		 * Фильтрация по типу фабрики. Может быть как единичное значение, так и маска.
		 * Префикс ! (восклицательный знак) означает исключение плагина из списка.
		 * Маска "*" позволяет задавать широкие условия включения в список
		 * фабрик-обработчиков
		 * Множество значений может быть задано списком или массивом
		 */
		public static final String PROP_FACTORY_TYPE = "generation.factory.type";
		
		/**
		 * Дополнительная обработка перед генерацией
		 * 
		 * @param wrappedFactory
		 * @param outputType
		 * @param scope
		 * @param objectType
		 * @param parameters
		 * @throws AlreviaFactoryException
		 */
		default void preGenerate(AlreviaWrappedFactory wrappedFactory, String outputType, String scope, String objectType, Map<String, Object>  parameters) throws AlreviaFactoryException {
			
		}
		
		/**
		 * Дополнительная обработка после генерации
		 * 
		 * @param wrappedFactory
		 * @param outputType
		 * @param scope
		 * @param objectType
		 * @param parameters
		 * @param generated
		 * @throws AlreviaFactoryException
		 */
		default void postGenerate(AlreviaWrappedFactory wrappedFactory, String outputType, String scope, String objectType, Map<String, Object>  parameters, Generated generated) throws AlreviaFactoryException {
			
		}
		
	}
	
	/**
	 * Optional single processor; when null, only the plugin services take part in generation.
	 */
	protected GenerationProcessor generationProcessor = null;
	
	/**
	 * The origin argument is not kept here; subclasses store it themselves.
	 */
	public AbstractFactoryWrapper(AlreviaFactory origin) {
	}
	
	public void setGenerationProcessor(GenerationProcessor generationProcessor) {
		this.generationProcessor = generationProcessor;
	}

	/**
	 * DefaultFactoryWrapper treats this as adding the field for every output type.
	 */
	@Deprecated
	public abstract void addField(AlreviaFactory.FieldInfo fieldInfo);
 
	/**
	 * Adds an extra field for one output type only; a field with the same name replaces the
	 * earlier one.
	 */
	public abstract void addField(String outputType, AlreviaFactory.FieldInfo fieldInfo);
	
}
