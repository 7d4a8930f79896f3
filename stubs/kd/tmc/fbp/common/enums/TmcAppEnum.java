package kd.tmc.fbp.common.enums;

/** Stand-in for the treasury base library's TmcAppEnum: the treasury apps by id. */
public enum TmcAppEnum {

    // 担保合同
    GM("gm");

    private final String id;

    TmcAppEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
