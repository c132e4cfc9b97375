/*
 * Holds the code of a new credit application; isAdd compares a given code with "add" and returns
 * false for null.
 */
package kd.tmc.creditm.common.enums;

/**
 * 授信申请类型
 */
public enum CreditmApplyTypeEnum {
    ADD("add"); // 新增授信

    private final String value;

    CreditmApplyTypeEnum(String value) {
        this.value = value;
    }

    public static boolean isAdd(String applyType) {
        return ADD.value.equals(applyType);
    }
}
