package kd.tmc.fbp.common.enums;

/** Stand-in for the treasury base library's GuaConBizStatusEnum: the business status of a guarantee contract. */
public enum GuaConBizStatusEnum {

    // 已登记
    REGISTED("registed"),
    // 进行中
    DOING("doing");

    private final String value;

    GuaConBizStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
