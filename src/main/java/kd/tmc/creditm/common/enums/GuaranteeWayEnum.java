/*
 * Codes for the three guarantee ways: surety, mortgage and pledge, each returned by getValue as
 * its stored string.
 */
package kd.tmc.creditm.common.enums;

/**
 * 担保方式
 */
public enum GuaranteeWayEnum {
    ENSURE("ensure"), // 保证
    MORTGAGE("mortgage"), // 抵押
    PLEDGE("pledge"); // 质押

    private final String value;

    GuaranteeWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
