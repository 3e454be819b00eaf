/*
 * Mutable pair of an object id and a subject id, stored and returned exactly as given, with no
 * validation. Both are null until set.
 */
package ru.alrevia.esb.system.management.permission.manager.dto;

public class PermissionDto {

    private String objectId;
    private String subjectId;

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(String subjectId) {
        this.subjectId = subjectId;
    }

}
