package kd.tmc.fbp.common.model;

import java.math.BigDecimal;

/** Stand-in for the treasury base library's CreditLimitF7ResBean: the result of a credit limit check. */
public class CreditLimitF7ResBean {

    private Long creditLimitId;

    private BigDecimal transScale;

    private BigDecimal realBizAmt;

    private boolean success;

    private String msg;

    public void setCreditLimitId(Long creditLimitId) {
        this.creditLimitId = creditLimitId;
    }

    public void setTransScale(BigDecimal transScale) {
        this.transScale = transScale;
    }

    public void setRealBizAmt(BigDecimal realBizAmt) {
        this.realBizAmt = realBizAmt;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Long getCreditLimitId() {
        return creditLimitId;
    }

    public BigDecimal getTransScale() {
        return transScale;
    }

    public BigDecimal getRealBizAmt() {
        return realBizAmt;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMsg() {
        return msg;
    }
}
