/*
 * Holds the five application type codes and static predicates. Each predicate compares a raw code
 * string with one constant, calling equals on the constant, so a null input gives false.
 * isAddChange and isApplyTypes combine the single checks, and change is the only type accepted by
 * both.
 */
package kd.tmc.creditm.common.enums;

/**
 * 授信申请类型（授信申请单 applytype）
 */
public enum CreditmApplyTypeEnum {

    /** 新增申请 */
    ADD("add"),
    /** 授信加入 */
    JOIN("join"),
    /** 授信续期 */
    RENEWAL("renewal"),
    /** 机构间调剂 */
    ADJUST("adjust"),
    /** 授信变更 */
    CHANGE("change");

    private final String value;

    CreditmApplyTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isAdd(String value) {
        return ADD.getValue().equals(value);
    }

    public static boolean isJoin(String value) {
        return JOIN.getValue().equals(value);
    }

    public static boolean isRenewal(String value) {
        return RENEWAL.getValue().equals(value);
    }

    public static boolean isAdjust(String value) {
        return ADJUST.getValue().equals(value);
    }

    public static boolean isChange(String value) {
        return CHANGE.getValue().equals(value);
    }

    /** 新增或变更 */
    public static boolean isAddChange(String value) {
        return isAdd(value) || isChange(value);
    }

    /** 作用于已有额度单的申请：加入、续期、调剂、变更 */
    public static boolean isApplyTypes(String value) {
        // Of the five types, only add returns false here.
        return isJoin(value) || isRenewal(value) || isAdjust(value) || isChange(value);
    }
}
