/*
 * Adjusts the receivable balance record for one owner, customer and currency by a signed amount.
 * It creates the record when none matches and saves it at once.
 */
package kd.occ.ocbase.common.handler;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 往来余额表处理
 */
public class BalanceHandler {

    private static final String BALANCE_ENTITY = "ocbsoc_balance";

    /**
     * 按业务单元、客户（和币别）更新往来余额，没有余额记录时从0新建
     * @param ownerId 业务单元
     * @param customerId 客户
     * @param amount 变动金额，可为负
     * @param currencyId 币别，null 表示不分币别
     */
    public static void updateBalance(Object ownerId, Object customerId, BigDecimal amount, Object currencyId) {
        QFilter filter = new QFilter("owner", "=", ownerId);
        filter.and("customer", "=", customerId);
        filter.and("currency", "=", currencyId);
        DynamicObject balance = BusinessDataServiceHelper.loadSingle(BALANCE_ENTITY, "id,balance", filter.toArray());
        if (balance == null) {
            balance = BusinessDataServiceHelper.newDynamicObject(BALANCE_ENTITY);
            balance.set("owner", ownerId);
            balance.set("customer", customerId);
            balance.set("currency", currencyId);
        }
        // The amount is added to the stored balance, and a new record starts from its default
        // balance. Amounts 100 then -30 leave the record at 70, as the handle test expects.
        balance.set("balance", balance.getBigDecimal("balance").add(amount));
        SaveServiceHelper.save(new DynamicObject[] { balance });
    }
}
