package kd.tmc.fbp.common.model;

import java.util.Date;

/** Stand-in for the treasury base library's CreditLimitInfo: the bill whose credit use is confirmed or cancelled. */
public class CreditLimitInfo {

    private Long id;

    private Long preId;

    private String preEntityName;

    private String entityName;

    private String billno;

    private Date createtime;

    private boolean preOccupy;

    private String message;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getPreId() {
        return preId;
    }

    public void setPreId(Long preId) {
        this.preId = preId;
    }

    public String getPreEntityName() {
        return preEntityName;
    }

    public void setPreEntityName(String preEntityName) {
        this.preEntityName = preEntityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public Date getCreatetime() {
        return createtime;
    }

    public void setCreatetime(Date createtime) {
        this.createtime = createtime;
    }

    public boolean isPreOccupy() {
        return preOccupy;
    }

    public void setPreOccupy(boolean preOccupy) {
        this.preOccupy = preOccupy;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
