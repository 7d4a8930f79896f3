/*
 * Holds the single organization share code: the downward-share value that isCheckParentOrg passes
 * as the share type.
 */
package kd.tmc.creditm.common.enums;

/**
 * 组织共享方式（额度单 orgsharetype）
 */
public enum OrgShareTypeEnum {

    /** 向下共享：分录中的组织的下级组织也可使用 */
    DOWNSHARE("downshare");

    private final String value;

    OrgShareTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
