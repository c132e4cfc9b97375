/*
 * Codes for how a limit is shared across orgs: DOWNSHARE between superiors and subordinates,
 * APPOINTSHARE among the appointed orgs.
 */
package kd.tmc.creditm.common.enums;

/**
 * 组织共享方式
 */
public enum OrgShareTypeEnum {
    DOWNSHARE("downshare"), // 上下级共享
    APPOINTSHARE("appointshare"); // 指定组织共享

    private final String value;

    OrgShareTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
