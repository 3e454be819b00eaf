/*
 * Defines persistence for big-packet records keyed by uuid, each holding a status, a parts count,
 * a checksum and a size. addOrUpdate creates or overwrites a whole record. update changes only the
 * status. Single records or their status are read by uuid, remove deletes a record by uuid, and
 * getBigMessages lists all records. The uuid is the lookup key for every single-record method.
 */
package ru.alrevia.esb.extras.file.service.big.packets.jpa;

import java.util.List;

import ru.alrevia.esb.extras.file.service.big.packets.jpa.entity.BigMessageEntity;

public interface BigMessageService {
    /**
     * Return BigMessageEntity object by uuid
     * @param uuid - unique identifier for each id
     * @return - BigMessageEntity object
     */
    BigMessageEntity getByUuid(String uuid);

    /**
     * Returns BigMessageEntity status by uuid
     * @param uuid - unique identifier for each id
     * @return - statuse of BigMessageEntity object
     */
    String getStatusByUuid(String uuid);

    /**
     * Update status for BigMessageEntity object
     * @param uuid - unique identifier for each id
     * @param status - new status for file
     * @return new BigMessageEntity object with updated status
     */
    BigMessageEntity update(String uuid, String status);

    /**
     * Remove BigMassageEntity object by uuid
     * @param uuid - unique identifier for each id
     */
    void remove(String uuid);

    /**
     * Add or update BigMessageEntity in data base
     * @param uuid - unique identifier for each id
     * @param status - status of the file
     * @param patsCount - parts count
     * @param checksum - checksum of file
     * @param size - file size
     * @return BigMessageEntity object
     */
    BigMessageEntity addOrUpdate(String uuid, String status, Integer patsCount, String checksum, Integer size);

    /**
     * Getting all BigMessageEntity objects
     * @return list of all BigMessageEntity object
     */
    List<BigMessageEntity> getBigMessages();
}
