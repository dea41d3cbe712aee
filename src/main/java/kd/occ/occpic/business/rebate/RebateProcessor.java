package kd.occ.occpic.business.rebate;

import java.math.BigDecimal;

public class RebateProcessor {//返利

	//获取订单返利
	public BigDecimal getAccountBalance4Order(long ownerId, long customerId, long accountTypeId, long currencyId) {
		// Returns zero for every owner, customer, account type and currency.
		return BigDecimal.ZERO;
	}

}
