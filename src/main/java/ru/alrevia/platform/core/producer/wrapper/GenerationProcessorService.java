package ru.alrevia.platform.core.producer.wrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.osgi.framework.ServiceReference;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.CollectionType;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.component.annotations.ReferencePolicyOption;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.alrevia.platform.base.objects.factory.AlreviaFactory;
import ru.alrevia.platform.base.support.CommonUtils;

@Component(
		service = GenerationProcessorService.class,
		immediate = true
		)
/**
 * Будем регистрировать конкретные процессоры через соответствующий сервис
 * 
 *
 */
public class GenerationProcessorService {
	private static final Logger log = LoggerFactory.getLogger(GenerationProcessorService.class);
	
	/**
	 * Type-info key listing plugin ids for a factory; an id prefixed with "!" denies that plugin.
	 */
	public static final String FACTORY_PLUGIN_FIELD = "generation.plugins";
	
	/**
	 * Set only in activate; null until the component is activated.
	 */
	private static GenerationProcessorService INSTANCE;

	public static GenerationProcessorService getInstance() {
		return INSTANCE;
	}
	
	//множество статусов
	protected static enum PLUGIN_STATUS { DENIED, ALLOWED, UNDEFINED }
	
	/**
	 * Вспомогательный класс для работы с сервисом
	 * 
	 * 
	 * @see GenerationProcessorService
	 */
	protected static class GenerationProcessorHelper {
		ServiceReference<AbstractFactoryWrapper.GenerationProcessor> ref;
		String id;
		List<String> factoryTypes = new ArrayList<String>();

		/**
		 * Конструктор, берет на вход ссылку на сервис и сохраняет некоторые значения - 
		 * ИД сервиса в ид хэлпера и
		 * типы поддерживаемых плагином фабрик в типы фабрик хэлпера
		 * 
		 * @param ref
		 */
		@SuppressWarnings({ "rawtypes", "unchecked" })
		public GenerationProcessorHelper(ServiceReference<AbstractFactoryWrapper.GenerationProcessor> ref) {
			this.ref = ref;
			//получаем ИД переданного объекта
			this.id = getId(ref);
			//если ид невалидный, то выходим методом
			if(!CommonUtils.isValid(id)) {
				// A helper without a valid id keeps no factory types and so never reports ALLOWED.
				return;
			}
			//получаем тип фабрики из переданного  объекта
			Object obj = ref.getProperty(AbstractFactoryWrapper.GenerationProcessor.PROP_FACTORY_TYPE);
			//если объект пустой, то останавливаем обработку
			if(obj==null) {
				return;
			}
			//а считываемая инфо может быть разного формата - или Стринг, или массив Стринг или листом с элементами
			//проверяем, чем оно таким является и в зависимости от этого сохраняем
			//если просто строка, то записываем как единичное значение
			if(obj instanceof String) {
				factoryTypes.add(obj.toString());
				// A single string is the whole list.
				return;
			}
			//если массив, то сохраняем все элементы
			if(obj instanceof String[]) {
				// Only String, String[] and List are read; any other property type leaves the list
				// empty, so the plugin matches no factory.
				String[] data = (String[]) obj;
				factoryTypes.addAll( Arrays.asList(data) );
			}
			//ну если лист, то просто накидываем сохраненные значения
			if(obj instanceof List) {
				List objList = (List) obj;
				for(Object item : objList) {
					if(item!=null) {
						factoryTypes.add(item.toString());
					}
				}
			}
		}

		/**
		 * Метод получения ИД
		 * @param ref
		 * @return
		 */
		public static String getId(ServiceReference<AbstractFactoryWrapper.GenerationProcessor> ref) {
			//получаем объект хранения проперти
			Object obj = ref.getProperty(AbstractFactoryWrapper.GenerationProcessor.PROP_PROCESSOR_ID);
			//если проперти существует, просто так и вернем тут же
			if(obj!=null) {
				return obj.toString();
			}
			//в остальных случаях возвращаем нулл
			return null;
		}

		/**
		 * Метод получения статуса для типа 
		 * @param factoryType
		 * @return
		 */
		public PLUGIN_STATUS getStatusForType(String factoryType) {
			//статус по-умольчанию неизвестен
			PLUGIN_STATUS result = PLUGIN_STATUS.UNDEFINED;
			//пробегаемся по имеющимся типам 
			for(String type : factoryTypes) {
				//начинался ли тип с запрещающего символа
				boolean denied = type.startsWith("!");
				//если да, то убираем запрещающий символ из строки
				if(denied) {
					type = type.substring(1);
				}				
				//если тип соответствует полученному в аргумент
				if(matches(factoryType, type)) {
					//если начинался с запрещающего-таки символа, значит тип запрещения и выдаем стутс измененный
					if(denied) {
						// A matching denial wins at once, whatever its position. A plain match
						// only sets ALLOWED and scanning goes on for a denial. Example: ["*",
						// "!route*"] gives DENIED for "routeA", ALLOWED for "queue", and UNDEFINED
						// when nothing matches.
						return PLUGIN_STATUS.DENIED;
					}else {
						//а если не запрещающий символ, то соответственно записываем в обхект
						result = PLUGIN_STATUS.ALLOWED;
					}
				}
			}
			return result;
		}

		/**
		 * Метод проверки типов - возвращаем результат 
		 * @param value
		 * @param template
		 * @return
		 */
		protected boolean matches(String value, String template) {
			// Only "*" is translated. Other characters keep their regex meaning, so "." matches
			// any character, the whole value must match, and an invalid pattern throws
			// PatternSyntaxException.
			String expression = template.replaceAll("\\*", ".*");
			return Pattern.matches(expression, value);
		}
		
		
	}
	
	//создаем хранилище серрвисов
	Map<String, GenerationProcessorHelper> processors = new ConcurrentHashMap<String, GenerationProcessorService.GenerationProcessorHelper>();
	
	//методы активации, добавления и удаления
	@Activate
	public void activate() {
		// Published here; getInstance returns null before activation.
		INSTANCE = this;
	}
	
	/**
	 * Dynamic multiple reference: bind and unbind can happen at any time while the component is
	 * active.
	 */
	@Reference(
			unbind = "removeProcessor",
			cardinality = ReferenceCardinality.MULTIPLE,
			policy = ReferencePolicy.DYNAMIC,
			policyOption = ReferencePolicyOption.GREEDY, 
			service = AbstractFactoryWrapper.GenerationProcessor.class,
			collectionType = CollectionType.REFERENCE
			)	
	public void addProcessor(ServiceReference<AbstractFactoryWrapper.GenerationProcessor> ref) {
		// Services without an id are never registered, so they can never be applied. A second
		// service with the same id replaces the first.
		String id = GenerationProcessorHelper.getId(ref);
		if(!CommonUtils.isValid(id)) {
			return;
		}
		//добавляем новоиспеченный объект по-ИД
		this.processors.put(id, new GenerationProcessorHelper(ref));
	}

	public void removeProcessor(ServiceReference<AbstractFactoryWrapper.GenerationProcessor> ref) {
		// Removal is by id, so unbinding either of two services sharing an id removes the stored
		// entry.
		String id = GenerationProcessorHelper.getId(ref);
		if(!CommonUtils.isValid(id)) {
			return;
		}
		//удаляем из хранилища объект по-ИД
		this.processors.remove(id);
	}
	
	/**
	 * Метод получения статуса - принимает два статуса и выдает итоговый статус.
	 * Если в списке есть запрет, то выдаем статус запрета, если дозволен, то тогда дозволяем -
	 * если не один, ни второй не применимы, то и статус соответствующий и выдаем.
	 * 
	 * @param st1 - Статус приема 
	 * @param st2
	 * @return
	 */
	protected PLUGIN_STATUS getEffectiveStatus(PLUGIN_STATUS st1, PLUGIN_STATUS st2) {
		// A denial from either side beats an allowance. A null status means the factory does not
		// list the plugin and counts as neither. Example: ALLOWED with DENIED gives DENIED, null
		// with ALLOWED gives ALLOWED, and null with UNDEFINED gives UNDEFINED.
		List<PLUGIN_STATUS> list = new ArrayList<PLUGIN_STATUS>(){{add(st1);add(st2);}};
		if(list.contains(PLUGIN_STATUS.DENIED)) {
			return PLUGIN_STATUS.DENIED;
		}
		if(list.contains(PLUGIN_STATUS.ALLOWED)) {
			return PLUGIN_STATUS.ALLOWED;
		}
		return PLUGIN_STATUS.UNDEFINED;
	}
	
	/**
	 * Метод обработки списка
	 * Здесь происходит основная логика взаимодействия с процессорами
	 * в зависимости от типа фабрики возвращает результирующий список
	 * 
	 * @param factory
	 * @return
	 */
	public List<ServiceReference<AbstractFactoryWrapper.GenerationProcessor>> getProcessorsRefs(AlreviaFactory factory) {
		List<ServiceReference<AbstractFactoryWrapper.GenerationProcessor>> result = new ArrayList<ServiceReference<AbstractFactoryWrapper.GenerationProcessor>>();
		//статусы плагинов, заданные в фабрике
		Map<String, PLUGIN_STATUS> factoryData = getStatusFromFactory(factory);
		//получаем тип фабрики
		String type = factory.getType();
		// Result order follows map iteration and is unspecified.
		for(Map.Entry<String, GenerationProcessorHelper> entry : this.processors.entrySet()) {
			String pluginId = entry.getKey();
			//получаем хэлпер по ид, оттуда извлекаем статус для конкретного типа
			GenerationProcessorHelper helper = entry.getValue();
			//вычисляем эффективный статус по данным фабрики и плагина
			PLUGIN_STATUS status = getEffectiveStatus( factoryData.get(pluginId), helper.getStatusForType(type) );
			//если фитча разрешена, то записываем. 
			if(PLUGIN_STATUS.ALLOWED.equals(status)) {
				result.add(helper.ref);
			}
		}
		return result;
	}

	/**
	 * Получение статусов плагинов из списка плагинов в информации о типе фабрики
	 * @param factory
	 * @return
	 */
	protected Map<String, PLUGIN_STATUS> getStatusFromFactory(AlreviaFactory factory) {
		Map<String, PLUGIN_STATUS> result = new HashMap<String, GenerationProcessorService.PLUGIN_STATUS>();
		Map<String, Object> typeInfo = factory.getTypeInfo();
		if(typeInfo.containsKey(FACTORY_PLUGIN_FIELD)) {
			List<String> plugins = new ArrayList<String>();
			Object obj = typeInfo.get(FACTORY_PLUGIN_FIELD);
			if(obj!=null) {
				// Accepts a string, an array or a list; other types and null items are ignored.
				if(obj instanceof String) {
					plugins.add(obj.toString());
				} else if(obj instanceof Object[]) {
					List<Object> objList = Arrays.asList((Object[])obj);
					for(Object item : objList) {
						if(item!=null) {
							plugins.add(item.toString());
						}
					}
				}else if(obj instanceof List){
					for(Object item : (List<Object>)obj) {
						if(item!=null) {
							plugins.add(item.toString());
						}
					}
				}
			}
			for(String plugin : plugins) {
				// For a repeated id the last entry wins. Example: ["p1", "!p1"] gives p1 DENIED.
				if(plugin.startsWith("!")) {
					plugin = plugin.substring(1);
					result.put(plugin, PLUGIN_STATUS.DENIED);
				} else {
					result.put(plugin, PLUGIN_STATUS.ALLOWED);
				}
			}
		}
		return result;
	}
	
}
