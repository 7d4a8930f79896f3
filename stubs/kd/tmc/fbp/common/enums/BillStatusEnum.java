package kd.tmc.fbp.common.enums;

/** Stand-in for the treasury base library's BillStatusEnum: A saved, B submitted, C audited. */
public enum BillStatusEnum {

    SAVE("A"),
    SUBMIT("B"),
    AUDIT("C");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static boolean isAudit(String value) {
        return AUDIT.getValue().equals(value);
    }
}
