/*
 * Recomputes the available amounts of a credit limit record and of its org, type and mult share
 * entries, each as total minus used minus pre-used, floored at zero, and writes them back onto the
 * same objects.
 */
package kd.tmc.creditm.common.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class CreditLimitBusinessHelper {

  public static void updateAmount(DynamicObject dataEntity) {
    // Framework agreements keep their stored amounts, so none of the head or entry available
    // fields are recalculated.
    if (dataEntity.getBoolean("isframework")) { // 框架协议
      return;
    }
    BigDecimal avaAmt = dataEntity.getBigDecimal("totalamt") // 总额度
        .subtract(dataEntity.getBigDecimal("useamt")) // 减占用金额
        .subtract(dataEntity.getBigDecimal("preuseamt")); // 减预占用金额
    // Negative results are clamped: total 100, used 80 and pre-used 30 give -10, so 0 is stored.
    dataEntity.set("avaramt", avaAmt.compareTo(BigDecimal.ZERO) > 0 ? avaAmt : BigDecimal.ZERO); // 可用金额，不小于0
    for (DynamicObject entryOrg : dataEntity.getDynamicObjectCollection("entry_org")) { // 组织共享分录
      // Org entries also add their single amount: total 50, single 10, used 40 and pre-used 5
      // store 15.
      BigDecimal oavaAmt = entryOrg.getBigDecimal("o_totalamt") // 组织总金额
          .add(entryOrg.getBigDecimal("o_singleamt")) // 加单项额度
          .add(entryOrg.getBigDecimal("o_useamt").negate()) // 减组织占用
          .add(entryOrg.getBigDecimal("o_preamt").negate()); // 减组织预占用
      entryOrg.set("o_avaramt", oavaAmt.compareTo(BigDecimal.ZERO) > 0 ? oavaAmt : BigDecimal.ZERO);
    }
    for (DynamicObject entryType : dataEntity.getDynamicObjectCollection("entry_type")) { // 类别共享分录
      BigDecimal tavaAmt = entryType.getBigDecimal("t_totalamt") // 类别总金额
          .add(entryType.getBigDecimal("t_singleamt")) // 加单项额度
          .add(entryType.getBigDecimal("t_useamt").negate()) // 减类别占用
          .add(entryType.getBigDecimal("t_preamt").negate()); // 减类别预占用
      entryType.set("t_avaramt", tavaAmt.compareTo(BigDecimal.ZERO) > 0 ? tavaAmt : BigDecimal.ZERO);
    }
    for (DynamicObject entryMult : dataEntity.getDynamicObjectCollection("entry_mult")) {
      // Unlike org and type entries, mult entries add no single amount.
      BigDecimal mavaAmt = entryMult.getBigDecimal("m_totalamt") // 总金额
          .add(entryMult.getBigDecimal("m_useamt").negate()) // 减占用
          .add(entryMult.getBigDecimal("m_preamt").negate()); // 减预占用
      entryMult.set("m_avaramt", mavaAmt.compareTo(BigDecimal.ZERO) > 0 ? mavaAmt : BigDecimal.ZERO);
    }
  }
}
