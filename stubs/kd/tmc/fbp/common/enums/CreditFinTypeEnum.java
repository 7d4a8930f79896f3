package kd.tmc.fbp.common.enums;

/** Stand-in for the treasury base library's CreditFinTypeEnum: the credit fin types. */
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
