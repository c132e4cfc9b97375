// Stand-in for the treasury layer (kd.tmc.fbp), not the real one: a return of occupied credit.
package kd.tmc.fbp.common.model.interest;

public class ReturnCreditLimitInfo {

    private Long bizBillId;
    private Long returnBillId;

    public Long getBizBillId() {
        return bizBillId;
    }

    public void setBizBillId(Long bizBillId) {
        this.bizBillId = bizBillId;
    }

    public Long getReturnBillId() {
        return returnBillId;
    }

    public void setReturnBillId(Long returnBillId) {
        this.returnBillId = returnBillId;
    }
}
