package kd.tmc.creditm.common.enums;

/**
 * 担保方式（额度单 guartype 与担保合同 guaranteeway 的逗号分隔取值）
 */
public enum GuaranteeWayEnum {

    /** 保证 */
    ENSURE("ensure"),
    /** 抵押 */
    MORTGAGE("mortgage"),
    /** 质押 */
    PLEDGE("pledge"),
    /** 其他 */
    OTHER("other"),
    /** 不提供 */
    NONE("none");

    private final String value;

    GuaranteeWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
