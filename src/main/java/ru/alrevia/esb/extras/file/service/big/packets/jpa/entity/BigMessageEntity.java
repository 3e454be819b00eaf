/*
 * A big-packet record: the packet's uuid (the identifier, so that addOrUpdate's saveOrUpdate
 * replaces a record), its status, parts count, checksum and size.
 * Loaded eagerly: no proxy class is generated for it.
 */
package ru.alrevia.esb.extras.file.service.big.packets.jpa.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Proxy;

@Entity
@Proxy(lazy = false)
@Table(name = "BIG_MESSAGE")
public class BigMessageEntity {

    @Id
    @Column(name = "UUID")
    private String uuid;

    @Column(name = "STATUS")
    private String status;

    @Column(name = "PARTS_COUNT")
    private Integer patsCount;

    @Column(name = "CHECKSUM")
    private String checksum;

    @Column(name = "PACKET_SIZE")
    private Integer size;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Integer getPatsCount() {
        return patsCount;
    }

    public void setPatsCount(Integer patsCount) {
        this.patsCount = patsCount;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public Integer getSize() {
        return size;
    }

    public void setSize(Integer size) {
        this.size = size;
    }
}
