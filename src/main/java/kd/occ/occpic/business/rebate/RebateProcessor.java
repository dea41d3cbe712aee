/*
 * Looks up the order rebate balance of one account type by its id as a string key in the map of
 * balances fetched for an owner, customer and currency.
 */
package kd.occ.occpic.business.rebate;

import java.math.BigDecimal;

import kd.occ.occpic.business.handle.RebateACTHandle;

public class RebateProcessor {//返利

	//获取订单返利
	public BigDecimal getAccountBalance4Order(long ownerId, long customerId, long accountTypeId, long currencyId) {
		// 该账户类型当前有效账户的未使用金额，没有时为0
		BigDecimal balance = RebateACTHandle.getAllAccountBalance4Order(ownerId, customerId, currencyId).get(String.valueOf(accountTypeId));
		return balance == null ? BigDecimal.ZERO : balance;
	}

}
