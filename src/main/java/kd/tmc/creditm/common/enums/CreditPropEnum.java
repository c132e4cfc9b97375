/*
 * Holds the code of the non-revolving credit property, FIX as "fix", read through getValue.
 */
package kd.tmc.creditm.common.enums;

/**
 * 额度性质
 */
public enum CreditPropEnum {
    FIX("fix"); // 非循环

    private final String value;

    CreditPropEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
