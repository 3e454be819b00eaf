package ru.alrevia.platform.base.objects;

import java.util.List;

/**
 * Objects are keyed by id and type together, so one id can exist once per type.
 */
public interface AlreviaObjectService {

    /**
     * List of known Alrevia Objects
     */
    public List<AlreviaObject> getObjects();

    /**
     * Поиск объекта по ID и типу
     */
    public AlreviaObject findObject(String id, String type);

    /**
     * Добавление слушателя объектов
     */
    public void addListener(AlreviaObjectServiceListener listener);

    /**
     * Удаление слушателя объектов
     */
    public void removeListener(AlreviaObjectServiceListener listener);
}
