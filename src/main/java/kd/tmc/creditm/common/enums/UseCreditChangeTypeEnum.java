/*
 * Holds the lock and release change type codes for credit use records. isLock and isRelease call
 * equals on the constant, so null or any other code returns false from both.
 */
package kd.tmc.creditm.common.enums;

/**
 * 用信登记变动类型（cfm_use_credit changetype）
 */
public enum UseCreditChangeTypeEnum {

    /** 占用 */
    LOCK("lock"),
    /** 释放 */
    RELEASE("release");

    private final String value;

    UseCreditChangeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isLock(String value) {
        return LOCK.getValue().equals(value);
    }

    public static boolean isRelease(String value) {
        return RELEASE.getValue().equals(value);
    }
}
