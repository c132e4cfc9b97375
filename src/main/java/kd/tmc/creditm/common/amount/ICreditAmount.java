package kd.tmc.creditm.common.amount;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 占用授信金额插件：由占用授信配置的 amountplugin 字段指定实现类
 */
public interface ICreditAmount {

    /**
     * 业务单据的占用授信金额
     */
    BigDecimal getCreditAmount(DynamicObject bizBill);

    /**
     * 业务单据各分录的占用授信金额，按分录id
     */
    Map<Long, BigDecimal> getEntryCreditAmount(DynamicObject bizBill);
}
