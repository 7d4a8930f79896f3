package kd.tmc.fbp.common.model.interest;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** Stand-in for the treasury base library's ReturnCreditLimitInfo: a return (or its cancel) of used credit. */
public class ReturnCreditLimitInfo {

    private Long id;

    private String entityName;

    private Long returnBillId;

    private Long bizBillId;

    private String preEntityName;

    private Date returnTime;

    private BigDecimal returnAmt;

    private boolean preOccupy;

    private boolean last;

    private Long bizCurreny;

    private String message;

    // 分录ID -> 返还金额
    private Map<Long, BigDecimal> entryReturnAmtMap = new HashMap<>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public Long getReturnBillId() {
        return returnBillId;
    }

    public void setReturnBillId(Long returnBillId) {
        this.returnBillId = returnBillId;
    }

    public Long getBizBillId() {
        return bizBillId;
    }

    public void setBizBillId(Long bizBillId) {
        this.bizBillId = bizBillId;
    }

    public String getPreEntityName() {
        return preEntityName;
    }

    public void setPreEntityName(String preEntityName) {
        this.preEntityName = preEntityName;
    }

    public Date getReturnTime() {
        return returnTime;
    }

    public void setReturnTime(Date returnTime) {
        this.returnTime = returnTime;
    }

    public BigDecimal getReturnAmt() {
        return returnAmt;
    }

    public void setReturnAmt(BigDecimal returnAmt) {
        this.returnAmt = returnAmt;
    }

    public boolean isPreOccupy() {
        return preOccupy;
    }

    public void setPreOccupy(boolean preOccupy) {
        this.preOccupy = preOccupy;
    }

    public boolean isLast() {
        return last;
    }

    public void setLast(boolean last) {
        this.last = last;
    }

    public void setBizCurreny(Long bizCurreny) {
        this.bizCurreny = bizCurreny;
    }

    public String getMessage() {
        return message;
    }

    public Map<Long, BigDecimal> getEntryReturnAmtMap() {
        return entryReturnAmtMap;
    }
}
