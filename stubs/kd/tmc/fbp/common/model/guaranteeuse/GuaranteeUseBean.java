// Stand-in for the treasury layer (kd.tmc.fbp), not the real one: one guarantee contract backing a bill.
package kd.tmc.fbp.common.model.guaranteeuse;

import java.math.BigDecimal;
import java.util.Date;

public class GuaranteeUseBean {

    private Long srcBillId;
    private String srcBillType;
    private String srcBillNo;
    private Long gContractId;
    private String comment;
    private BigDecimal bizAmount;
    private BigDecimal gAmount;
    private BigDecimal gRatio;
    private BigDecimal exchrate;
    private Long debtOrgId;
    private String debtOrgText;
    private Long debtCurrencyId;
    private String cparty;
    private Date debtStartDate;
    private Date debtEndDate;

    public Long getSrcBillId() {
        return srcBillId;
    }

    public void setSrcBillId(Long srcBillId) {
        this.srcBillId = srcBillId;
    }

    public void setSrcBillType(String srcBillType) {
        this.srcBillType = srcBillType;
    }

    public void setSrcBillNo(String srcBillNo) {
        this.srcBillNo = srcBillNo;
    }

    public void setgContractId(Long gContractId) {
        this.gContractId = gContractId;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setBizAmount(BigDecimal bizAmount) {
        this.bizAmount = bizAmount;
    }

    public void setgAmount(BigDecimal gAmount) {
        this.gAmount = gAmount;
    }

    public void setgRatio(BigDecimal gRatio) {
        this.gRatio = gRatio;
    }

    public void setExchrate(BigDecimal exchrate) {
        this.exchrate = exchrate;
    }

    public void setDebtOrgId(Long debtOrgId) {
        this.debtOrgId = debtOrgId;
    }

    public void setDebtOrgText(String debtOrgText) {
        this.debtOrgText = debtOrgText;
    }

    public void setDebtCurrencyId(Long debtCurrencyId) {
        this.debtCurrencyId = debtCurrencyId;
    }

    public void setCparty(String cparty) {
        this.cparty = cparty;
    }

    public void setDebtStartDate(Date debtStartDate) {
        this.debtStartDate = debtStartDate;
    }

    public void setDebtEndDate(Date debtEndDate) {
        this.debtEndDate = debtEndDate;
    }
}
