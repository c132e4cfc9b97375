// Stand-in for the treasury layer (kd.tmc.fbp), not the real one: the kind of a credit grantor.
package kd.tmc.fbp.common.enums;

public enum CreditFinTypeEnum {
    FINORG("finorg");

    private final String value;

    CreditFinTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
