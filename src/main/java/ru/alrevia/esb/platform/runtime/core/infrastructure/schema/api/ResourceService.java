package ru.alrevia.esb.platform.runtime.core.infrastructure.schema.api;

import java.util.List;
import java.util.Optional;

import ru.alrevia.esb.platform.runtime.core.infrastructure.schema.api.entity.Resource;
import ru.alrevia.esb.platform.runtime.core.infrastructure.schema.api.entity.ResourceInfo;

/**
 * Сервис для работы с ресурсами.
 */
public interface ResourceService {

    /**
     * Загрузка ресурса.
     *
     * @param resource создаваемый ресурс
     * @return идентификатор созданного ресурса
     */
    long loadResource(Resource resource);

    /**
     * Обновляет содержимое ресурса.
     *
     * @param resource обновленный ресурс, должен содержать Id
     * @return идентификатор обновленного ресурса
     * @apiNote версия после обновления не меняется
     */
    long reloadResource(Resource resource);

    /**
     * Получить полную информацию о ресурсе по его id.
     *
     * @param id идентификатор ресурса
     * @return полная информация о ресурсе
     */
    Optional<Resource> getResource(long id);

    /**
     * Получить полную информацию о ресурсе по его namespace.
     *
     * @param namespace namespace ресурса
     * @return полная информация о ресурсе
     */
    Optional<Resource> getResourceByNamespace(String namespace);

    /**
     * Получить полную информацию о ресурсе по его name.
     *
     * @param name name ресурса
     * @return полная информация о ресурсе
     */
    Optional<Resource> getResourceByName(String name);

    /**
     * Получить полную информацию о ресурсе по его fullName.
     *
     * @param fullName fullname ресурса
     * @return полная информация о ресурсе
     */
    Optional<Resource> getResourceByFullName(String fullName);

    /**
     * Получить полную информацию о ресурсе по его id и версии
     *
     * @param id      id ресурса
     * @param version версия ресурса
     * @return полная информация о ресурсе по его id и версии
     */
    Optional<Resource> getResourceByIdAndVersion(long id, String version);

    /**
     * Удалить ресурс из реестра по его id. Удаляются ResourceInfo и Resource
     *
     * @param id id ресурса
     */
    void removeResource(long id);

    /**
     * Создать новую ResourceInfo - версию существующего ресурса схемы
     *
     * @param resourceInfo ресурс
     * @return id ресурса
     */
    long loadResourceInfo(ResourceInfo resourceInfo);

    /**
     * Редактировать существующую ResourceInfo - версию существующего ресурса схемы
     *
     * @param resourceInfo ресурс
     * @return id ресурса
     */
    long editResourceInfo(ResourceInfo resourceInfo);

    /**
     * Получить метаданные ресурса по его id
     *
     * @param id идентификатор ресурса
     * @return метаданные ресурса
     */
    Optional<ResourceInfo> getResourceInfo(long id);

    /**
     * Получить метаданные ресурса с максимальной версией по namespace
     *
     * @param namespace namespace ресурса
     * @return метаданные ресурса с максимальной версией
     */
    Optional<ResourceInfo> getResourceInfoByNamespace(String namespace);

    /**
     * Получить метаданные ресурса с максимальной версией по name
     *
     * @param name name ресурса
     * @return метаданные ресурса с максимальной версией
     */
    Optional<ResourceInfo> getResourceInfoByName(String name);

    /**
     * Получить метаданные ресурса по id и версии
     *
     * @param id      id ресурса
     * @param version версия ресурса
     * @return метаданные ресурса по id и версии
     */
    Optional<ResourceInfo> getResourceInfoByIdAndVersion(long id, String version);

    /**
     * Удалить метаданные ресурсов по id
     *
     * @param id id ресурса / метаданных
     */
    void removeResourceInfo(long id);

    /**
     * Получить список всех метаданных ресурсов
     *
     * @return список метаданных ресурса
     */
    List<ResourceInfo> getListResourceInfo();

    /**
     * Получить список метаданных по name
     *
     * @param name name ресурса
     * @return список метаданных
     */
    List<ResourceInfo> getListResourceInfoByName(String name);

    /**
     * Получить список метаданных по fullName
     *
     * @param fullName fullName ресурса
     * @return список метаданных
     */
    List<ResourceInfo> getResourceInfoByFullName(String fullName);

    /**
     * Получить список метаданных по path
     *
     * @param path path ресурса
     * @return список метаданных
     */
    List<ResourceInfo> getResourceInfoByPath(String path);

    /**
     * Получить список метаданных по fullPath
     *
     * @param fullPath fullPath ресурса
     * @return список метаданных
     */
    List<ResourceInfo> getResourceInfoByFullPath(String fullPath);

    /**
     * Получить список метаданных по namespace
     *
     * @param namespace namespace ресурса
     * @return список метаданных
     */
    List<ResourceInfo> getListResourceInfoByNamespace(String namespace);
}
