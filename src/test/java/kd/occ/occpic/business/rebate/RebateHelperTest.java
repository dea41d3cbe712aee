/*
 * Exercises RebateHelper's account lookups, its check that no balance-adjust bill holds an
 * account, the custom-push dialog it opens and the policy date-range update, all against the store
 * that TestData resets. setUp saves one org, customer, channel, account type and currency. Their
 * names come back in the adjust-bill error message, and id() turns each saved object into the Long
 * key that the helper methods take.
 */
package kd.occ.occpic.business.rebate;

import static kd.occ.occpic.business.TestData.assertAmount;
import static kd.occ.occpic.business.TestData.day;
import static kd.occ.occpic.business.TestData.dec;
import static kd.occ.occpic.business.TestData.save;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.occpic.business.TestData;

class RebateHelperTest {

    private DynamicObject org;
    private DynamicObject customer;
    private DynamicObject channel;
    private DynamicObject accountType;
    private DynamicObject currency;

    @BeforeEach
    void setUp() {
        TestData.reset();
        org = save("bos_org", "name", "华东");
        customer = save("bd_customer", "name", "明达");
        channel = save("ocdbd_channel", "name", "直营");
        accountType = save("ocdbd_accounttype", "name", "现金");
        currency = save("bd_currency", "name", "人民币");
    }

    /**
     * Casts the primary key to Long, so every object passed here must have been saved with a Long
     * key.
     */
    private long id(DynamicObject obj) {
        return (Long) obj.getPkValue();
    }

    @Test
    void orderBalanceOfOneAccountType() {
        DynamicObject otherType = save("ocdbd_accounttype");
        // Two accounts share the owner, customer, type and currency, with windows built by day(-1)
        // to day(1) and day(-1) to day(9). Their unused amounts add up as 30 + 12 = 42.
        save("ocdbd_rebateaccount", "owner", org, "customer", customer, "accounttype", accountType, "currency", currency,
                "fromdate", day(-1), "todate", day(1), "unusedamount", dec("30"));
        save("ocdbd_rebateaccount", "owner", org, "customer", customer, "accounttype", accountType, "currency", currency,
                "fromdate", day(-1), "todate", day(9), "unusedamount", dec("12"));

        assertAmount("42", RebateHelper.getAccountBalance4Order(id(org), id(customer), id(accountType), id(currency)));
        // An account type with no accounts gives a zero balance rather than null.
        assertAmount("0", RebateHelper.getAccountBalance4Order(id(org), id(customer), id(otherType), id(currency)));
    }

    @Test
    void incentiveAccountLookup() {
        // This lookup matches on the org, channel and setcurrency fields, not on the owner and
        // currency fields that the order balance reads.
        DynamicObject account = save("ocdbd_rebateaccount", "org", org, "customer", customer, "channel", channel,
                "accounttype", accountType, "setcurrency", currency);

        DynamicObject found = RebateHelper.getRebateAccount(id(org), id(customer), id(channel), id(accountType), id(currency));
        assertEquals(account.getPkValue(), found.getPkValue());
        // A freshly saved channel with no account gives null instead of an exception.
        assertNull(RebateHelper.getRebateAccount(id(org), id(customer), id(save("ocdbd_channel")), id(accountType), id(currency)));
        // 未设渠道的账户，宿主存0，按渠道0查得到
        DynamicObject noChannel = save("ocdbd_rebateaccount", "org", org, "customer", customer, "accounttype", accountType, "setcurrency", currency);
        assertEquals(noChannel.getPkValue(), RebateHelper.getRebateAccount(id(org), id(customer), 0L, id(accountType), id(currency)).getPkValue());
    }

    @Test
    void adjustBillHoldingTheAccountIsReported() {
        // The bill is saved with status B and two entry rows. Only the first row carries this
        // customer and this channel together.
        DynamicObject bill = save("occba_balanceadjust", "org", org, "billstatus", "B");
        DynamicObject entry = bill.getDynamicObjectCollection("entryentity").addNew();
        entry.set("customer", customer);
        entry.set("channel", channel);
        entry.set("accounttype", accountType);
        entry.set("currency", currency);
        DynamicObject otherChannel = save("ocdbd_channel");
        DynamicObject other = bill.getDynamicObjectCollection("entryentity").addNew();
        other.set("customer", save("bd_customer"));
        other.set("channel", otherChannel);
        other.set("accounttype", accountType);
        other.set("currency", currency);
        SaveServiceHelper.save(new DynamicObject[] { bill });

        KDBizException e = assertThrows(KDBizException.class,
                () -> RebateHelper.checkAdjustAccountExist(0L, id(org), id(customer), id(accountType), id(currency), id(channel)));
        // The message must name the org, customer, channel, account type and currency by the names
        // saved in setUp.
        assertTrue(e.getMessage().contains("组织为【华东】，客户为【明达】，渠道为【直营】，账户类型为【现金】，币别为【人民币】"), e.getMessage());

        // Passing the bill's own id leaves it out of the check, so no exception is thrown.
        RebateHelper.checkAdjustAccountExist(id(bill), id(org), id(customer), id(accountType), id(currency), id(channel));
        // A customer that no entry row carries passes the check.
        RebateHelper.checkAdjustAccountExist(0L, id(org), id(save("bd_customer")), id(accountType), id(currency), id(channel));
        // 客户和渠道须在同一分录行上
        RebateHelper.checkAdjustAccountExist(0L, id(org), id(customer), id(accountType), id(currency), id(otherChannel));
        // After the bill is saved again with status C, the same combination no longer raises an
        // error.
        bill.set("billstatus", "C");
        SaveServiceHelper.save(new DynamicObject[] { bill });
        RebateHelper.checkAdjustAccountExist(0L, id(org), id(customer), id(accountType), id(currency), id(channel));
    }

    @Test
    void customPushOfPolicies() {
        List<FormShowParameter> shown = new ArrayList<>();
        // The consumer collects each FormShowParameter the helper would show, so the test can
        // inspect the dialog instead of opening it.
        RebateHelper.showCustomPushTarget(shown::add, new Object[] { 11L, 12L }, "B", TestData.date("20240115"), TestData.date("20240410"));

        FormShowParameter parameter = shown.get(0);
        assertEquals("occpic_custompushtarget", parameter.getFormId());
        assertEquals(OperationStatus.EDIT, parameter.getStatus());
        assertEquals(ShowType.Modal, parameter.getOpenStyle().getShowType());
        assertEquals("B", parameter.getCustomParam("settperiod"));
        assertEquals("2024-01-15", parameter.getCustomParam("starttime"));
        assertEquals("2024-04-10", parameter.getCustomParam("endtime"));
        // The policy ids are carried as one formatted string parameter, and parsePolicyIdArray
        // turns it back into the same Long array.
        assertArrayEquals(new Object[] { 11L, 12L }, RebateHelper.parsePolicyIdArray((String) parameter.getCustomParam("policyidsformatestring")));

        // Empties the policy table and inserts ids 11 to 13, so the update below sees exactly
        // three rows.
        DB.execute(DBRoute.of("drp"), "DELETE FROM T_OCCPIC_REBATEPOLICY");
        for (long policyId = 11L; policyId <= 13L; policyId++) {
            DB.execute(DBRoute.of("drp"), new SqlBuilder().append("INSERT INTO T_OCCPIC_REBATEPOLICY (FID) VALUES (?)", policyId));
        }
        // Each range is "start#end", and formateCusomDateRange joins the ranges with "@".
        String range = RebateHelper.formateCusomDateRange(new String[] { "20240115#20240131", "20240301#20240331" });
        assertEquals("20240115#20240131@20240301#20240331", range);
        RebateHelper.updateRebatePolicy(new Object[] { 11L, 12L }, range);
        List<String> ranges = DB.query(DBRoute.of("drp"), "SELECT FCUSTOMDATERANGE FROM T_OCCPIC_REBATEPOLICY ORDER BY FID", rs -> {
            List<String> values = new ArrayList<>();
            while (rs.next()) {
                values.add(rs.getString(1));
            }
            return values;
        });
        // Policy 13 was not in the id list, so it keeps the single space that its FCUSTOMDATERANGE
        // column holds when never written.
        assertEquals(Arrays.asList(range, range, " "), ranges);
    }
}
