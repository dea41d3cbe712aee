/*
 * Immutable request for the rebate amount that one order wants to take from the accounts of one
 * owner, customer, account type and currency. It also carries the order's id and number.
 */
package kd.occ.occpic.business.model;

import java.math.BigDecimal;

/**
 * 订单使用返利：某业务单元、客户、账户类型、币别下本单要占用的返利金额
 */
public class OrderRebate {

    private final long ownerId;
    private final long customerId;
    private final long accountTypeId;
    private final long currencyId;
    private final BigDecimal usedRebate;
    /**
     * Going by the handle tests, details created for the order are saved and later queried under
     * this id, and occupy2PayDetail and the release methods take these ids.
     */
    private final String sourceBillId;
    private final String sourceBillNo;

    public OrderRebate(long ownerId, long customerId, long accountTypeId, long currencyId, BigDecimal usedRebate,
            String sourceBillId, String sourceBillNo) {
        this.ownerId = ownerId;
        this.customerId = customerId;
        this.accountTypeId = accountTypeId;
        this.currencyId = currencyId;
        this.usedRebate = usedRebate;
        this.sourceBillId = sourceBillId;
        this.sourceBillNo = sourceBillNo;
    }

    public long getOwnerId() {
        return ownerId;
    }

    public long getCustomerId() {
        return customerId;
    }

    public long getAccountTypeId() {
        return accountTypeId;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public BigDecimal getUsedRebate() {
        return usedRebate;
    }

    public String getSourceBillId() {
        return sourceBillId;
    }

    public String getSourceBillNo() {
        return sourceBillNo;
    }
}
