/*
 * Holds the code of the lock change type of a credit occupancy, returned by getValue as "lock".
 */
package kd.tmc.creditm.common.enums;

/**
 * 占用授信变更类型
 */
public enum UseCreditChangeTypeEnum {
    LOCK("lock"); // 锁定

    private final String value;

    UseCreditChangeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
