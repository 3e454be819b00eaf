package ru.alrevia.esb.system.jpa;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import ru.alrevia.esb.system.jpa.entity.ExportAllowed;
import ru.alrevia.esb.system.jpa.entity.System;
import ru.alrevia.esb.system.management.bundle.jpa.entity.BundleEntity;

/**
 * Сервис для работы с системами
 *
 */
public interface SystemService {
	/**
	 * Возвращает список всех систем
	 * 
	 * @return список систем
	 */
	List<System> getSystemList();
	
	/**
	 * Возвращает список все собственных (не импортированных) систем
	 * 
	 * @return список собственных систем
	 */
	List<System> getFullSystemListByOriginIsEmpty();
	
	
	/**
	 * Возвращает список всех систем которым хотя бы одна из систем экспортирует хотя бы один бандл 
	 * 
	 * @return список систем
	 */
	List<System> getFullSystemListByPermissionBySubject(String subjectUnitName);
	
	
	/**
	 * Возвращает список систем
	 * 
	 * @return список систем
	 */
	List<System> getFullSystemListByPermissionByObject(String objectUnitName);
	
	
	/**
	 * Возвращает список НЕ собственных систем 
	 * 
	 * @return список систем
	 */
	List<System> getFullSystemListByNotOrigin();
	
	/**
	 * Возвращает систему по id
	 * 
	 * @param id - идентификатор
	 * @return
	 */
	System get(long id);
	
	/**
	 * Возвращает систему по uuid
	 * 
	 * @param uuid - идентификатор
	 * @return
	 */
	System getByUuid(String uuid);
	
	/**
	 * Возвращает систему по name
	 * 
	 * @param name - название
	 * @return
	 */
	System getByName(String name);
	
	/**
	 * Возвращает опциональную систему по id
	 * 
	 * @param id - идентификатор
	 * @return
	 */
	Optional<System> fetch(long id);
	
	/**
	 * Возвращает опциональную систему по uuid
	 * 
	 * @param uuid - идентификатор
	 * @return
	 */
	Optional<System> fetchByUuid(String uuid);
	
	/**
	 * Возвращает опциональную систему по name
	 * 
	 * @param name - название
	 * @return
	 */
	Optional<System> fetchByName(String name);
	
	/**
	 * Создает новую систему
	 * 
	 * @param system
	 * @return
	 */
	System create(System system);
	
	/**
	 * Прикрепляет BundleEntity к системе
	 * 
	 * @param system
	 * @param identity
	 * @return
	 */
	System setBundleEntity(System system, BundleEntity identity);
	
	/**
	 * сохраняет систему
	 * 
	 * @param system
	 * @return
	 */
	System saveOrUpdate(System system);
	
	/**
	 * сохраняет запись по экпортируемому бандлу системы
	 * 
	 * @param system
	 * @param subjectName
	 * @return
	 */
	ExportAllowed addExportAllowed(System system, String subjectName);
	
	/**
	 * сохраняет систему
	 * 
	 * @param uuid
	 * @param name
	 * @param shortName
	 * @param createdDate
	 * @param modifiedDate
	 * @param origin
	 * @param version
	 * @param status
	 * @param comment
	 * @return
	 */
	System saveOrUpdate(String uuid, String name, String shortName,Date createdDate,Date modifiedDate, String origin ,String version, String status, String comment);
	
	/**
	 * Удаляет систему	
	 * 
	 * @param id
	 */
	void remove(long id);
	
	/**
	 * Удаляет систему
	 * 
	 * @param plugin
	 */
	void remove(System plugin);
	
	/**
	 * удаляет запись об экпортируемом паетке системы
	 * 
	 * @param system
	 * @param packageName
	 */
	void removeExportAllowed(System system, String packageName);
}
