/*
 * Codes for the control dimension of a credit occupancy: org, credit type, or both combined, read
 * via getName.
 */
package kd.tmc.creditm.common.enums;

/**
 * 授信额度占用的控制维度
 */
public enum CreditShareTypeEnum {
    ORG("org"), // 占用主体控制
    TYPE("type"), // 授信类型控制
    MULT("mult"); // 组合控制

    private final String name;

    CreditShareTypeEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
