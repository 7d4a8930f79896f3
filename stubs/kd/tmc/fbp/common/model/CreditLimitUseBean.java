package kd.tmc.fbp.common.model;

import java.math.BigDecimal;
import java.util.Date;

/** Stand-in for the treasury base library's CreditLimitUseBean: a business bill's request to use credit. */
public class CreditLimitUseBean {

    private Long pkId;

    private String entityName;

    private String sourceType;

    private Long sourceBillId;

    private Long sourceBillEntryId;

    private Long orgId;

    private Long finOrgId;

    private Long currencyId;

    private Long creditTypeId;

    private Long creditLimitId;

    private String creditLimitNo;

    private String creditVariety;

    private String creditFinType;

    private BigDecimal bizAmt;

    private BigDecimal maxAmt;

    private BigDecimal creditRatio;

    private Date startDate;

    private Date endDate;

    private Boolean preOccupy;

    private boolean part;

    public Long getPkId() {
        return pkId;
    }

    public void setPkId(Long pkId) {
        this.pkId = pkId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public Long getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(Long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public Long getSourceBillEntryId() {
        return sourceBillEntryId;
    }

    public void setSourceBillEntryId(Long sourceBillEntryId) {
        this.sourceBillEntryId = sourceBillEntryId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public void setFinOrgId(Long finOrgId) {
        this.finOrgId = finOrgId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Long getCreditTypeId() {
        return creditTypeId;
    }

    public void setCreditTypeId(Long creditTypeId) {
        this.creditTypeId = creditTypeId;
    }

    public Long getCreditLimitId() {
        return creditLimitId;
    }

    public void setCreditLimitId(Long creditLimitId) {
        this.creditLimitId = creditLimitId;
    }

    public String getCreditLimitNo() {
        return creditLimitNo;
    }

    public void setCreditLimitNo(String creditLimitNo) {
        this.creditLimitNo = creditLimitNo;
    }

    public String getCreditVariety() {
        return creditVariety;
    }

    public void setCreditVariety(String creditVariety) {
        this.creditVariety = creditVariety;
    }

    public String getCreditFinType() {
        return creditFinType;
    }

    public void setCreditFinType(String creditFinType) {
        this.creditFinType = creditFinType;
    }

    public BigDecimal getBizAmt() {
        return bizAmt;
    }

    public void setBizAmt(BigDecimal bizAmt) {
        this.bizAmt = bizAmt;
    }

    public BigDecimal getMaxAmt() {
        return maxAmt;
    }

    public void setMaxAmt(BigDecimal maxAmt) {
        this.maxAmt = maxAmt;
    }

    public BigDecimal getCreditRatio() {
        return creditRatio;
    }

    public void setCreditRatio(BigDecimal creditRatio) {
        this.creditRatio = creditRatio;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Boolean getPreOccupy() {
        return preOccupy;
    }

    public void setPreOccupy(Boolean preOccupy) {
        this.preOccupy = preOccupy;
    }

    public boolean isPart() {
        return part;
    }

    public void setPart(boolean part) {
        this.part = part;
    }
}
