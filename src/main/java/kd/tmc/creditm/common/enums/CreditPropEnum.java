/*
 * Holds the revolving credit property code. isCircle calls equals on the constant, so a null input
 * simply yields false.
 */
package kd.tmc.creditm.common.enums;

/**
 * 授信性质（额度单 creditprop）
 */
public enum CreditPropEnum {

    /** 循环授信：返还的额度可再次使用 */
    CIRCLE("circle");

    private final String value;

    CreditPropEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isCircle(String value) {
        return CIRCLE.getValue().equals(value);
    }
}
