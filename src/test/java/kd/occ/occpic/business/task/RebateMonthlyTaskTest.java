/*
 * Tests the task that builds the monthly rebate summary occpic_rebatemonthly for the previous
 * month from pre-settlement bills. setUp empties the drp-route link table and saves a chain of
 * five product groups, G1 to G5. prebudget saves a bill whose rows all use one new material in G5,
 * and link writes a raw SQL row that ties a pre-settlement bill to a rebate statement. After one
 * run, exactly one enabled summary must exist for the month, and its rows are checked against
 * figures traced by hand from the inputs.
 */
package kd.occ.occpic.business.task;

import static kd.occ.occpic.business.TestData.assertAmount;
import static kd.occ.occpic.business.TestData.dec;
import static kd.occ.occpic.business.TestData.reload;
import static kd.occ.occpic.business.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.occpic.business.TestData;

class RebateMonthlyTaskTest {

    /**
     * Month key: the first seven characters of the formatted first day of last month, in the same
     * form as the 1999-01 name used for another month. The summary number is expected to be this
     * key plus -01.
     */
    private final String month = DateUtil.getDateFormat(DateUtil.getlastFirstDayOfMonth()).substring(0, 7);
    private DynamicObject[] groups = new DynamicObject[5];

    @BeforeEach
    void setUp() {
        TestData.reset();
        // The links between pre-settlement bills and statements are kept in a raw table of the drp
        // route, so they are deleted by SQL.
        DB.execute(DBRoute.of("drp"), "DELETE FROM T_OCCPIC_REBATESTATEMENT_TC");
        DynamicObject parent = null;
        // groups[0] is the root G1, and each later group has the previous one as its parent, so
        // groups[4] is G5 at the fifth level.
        for (int i = 0; i < groups.length; i++) {
            parent = groups[i] = save("bd_productgroup", "name", "G" + (i + 1), "parent", parent);
        }
    }

    /** 预结算单，每行为 {返利金额, 累计返利金额, 消耗数量} */
    private DynamicObject prebudget(String billNo, String area, String[]... rows) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("occpic_rebateprebudget");
        bill.set("billno", billNo);
        bill.set("rparea", save("ocdbd_area", "number", area));
        // All rows of a bill share one new material, whose product_code is P plus the bill number
        // and whose group is G5; the area is saved anew on each call.
        DynamicObject product = save("bd_material", "product_code", "P" + billNo, "group", groups[4]);
        for (String[] row : rows) {
            DynamicObject entry = bill.getDynamicObjectCollection("entryentity").addNew();
            entry.set("product", product);
            entry.set("rebateamount", dec(row[0]));
            entry.set("hasbudgetamount", dec(row[1]));
            entry.set("proconsignqty", dec(row[2]));
        }
        SaveServiceHelper.save(new DynamicObject[] { bill });
        return bill;
    }

    private void link(DynamicObject prebudget, DynamicObject statement) {
        // FSBILLID holds the pre-settlement bill id and FTBILLID the statement id; a linked bill's
        // rows are expected to take the statement's paytype.
        DB.execute(DBRoute.of("drp"), new SqlBuilder().append("INSERT INTO T_OCCPIC_REBATESTATEMENT_TC (FSBILLID,FTBILLID) VALUES (?,?)",
                prebudget.getPkValue(), statement.getPkValue()));
    }

    private DynamicObject enabledSummary() {
        DynamicObject[] summaries = BusinessDataServiceHelper.load("occpic_rebatemonthly", "id",
                new QFilter("enable", "=", "1").and("name", "=", month).toArray());
        // Exactly one summary must be enabled, so an older enabled summary of the same month must
        // have been disabled rather than kept alongside the new one.
        assertEquals(1, summaries.length);
        return summaries[0];
    }

    @Test
    void monthlySummaryOfLastMonth() {
        // older, from the same month, must be disabled by the run, while otherMonth must stay
        // enabled.
        DynamicObject older = save("occpic_rebatemonthly", "name", month, "enable", "1");
        DynamicObject otherMonth = save("occpic_rebatemonthly", "name", "1999-01", "enable", "1");
        // First row: rebate 1130, 565 already budgeted, quantity 3. Second row: rebate 200,
        // nothing budgeted, quantity 4.
        DynamicObject prebudget = prebudget("YJS1", "CN", new String[] { "1130", "565", "3" }, new String[] { "200", "0", "4" });
        link(prebudget, save("occpic_rebatestatement", "paytype", "B"));

        new RebateMonthlyTask().execute(RequestContext.get(), new HashMap<>());

        DynamicObject summary = enabledSummary();
        assertEquals(month + "-01", summary.getString("number"));
        assertEquals(month, summary.getString("monthlydate"));
        assertEquals("0", reload(older).getString("enable"));
        assertEquals("1", reload(otherMonth).getString("enable"));
        DynamicObjectCollection rows = summary.getDynamicObjectCollection("entryentity");
        assertEquals(2, rows.size());
        DynamicObject row = rows.get(0);
        assertEquals("YJS1", row.getString("billno"));
        assertEquals("B", row.getString("paytype"));
        assertEquals("PYJS1", row.getString("productcode"));
        // 376.67 is 1130 / 3 to two places, so the per-unit figure uses the full rebate, not the
        // remainder.
        assertAmount("376.67", row.getBigDecimal("perunitrebateamount"));
        // 565 is 1130 minus the 565 already budgeted.
        assertAmount("565", row.getBigDecimal("prosaleamount"));
        // 500 is 565 / 1.13, the remainder without the 13 percent tax rate checked below.
        assertAmount("500", row.getBigDecimal("prosaleamountistax"));
        assertAmount("500", row.getBigDecimal("adjustrrnotaxamount"));
        // The value is compared as Integer 13 through assertEquals(Object, Object), so a stored
        // Long or BigDecimal 13 would fail.
        assertEquals(13, row.get("taxrate"));
        // The material sits in G5, so the fourth-level class is G4 and the first-level class is
        // the root G1.
        assertEquals(groups[3].getPkValue(), row.getDynamicObject("fourproductclass").getPkValue());
        assertEquals(groups[0].getPkValue(), row.getDynamicObject("firstproductclass").getPkValue());
        // Second row: 200 / 4 = 50.
        assertAmount("50", rows.get(1).getBigDecimal("perunitrebateamount"));
    }

    @Test
    void summaryAmountsOutsideChinaCarryNoTax() {
        // US area: 100 minus 30 leaves 70, and with the expected tax rate of 0 prosaleamountistax
        // stays at 70; quantity 0 must leave perunitrebateamount null.
        prebudget("YJS2", "US", new String[] { "100", "30", "0" });
        // CN with nothing budgeted: 10 / 3 = 3.333…, which is expected as 3.34, so the value is
        // rounded up; 10 / 1.13 = 8.849…, which is expected as 8.85.
        prebudget("YJS3", "CN", new String[] { "10", "0", "3" });
        // 没有物料的行生成失败，不进月结表
        DynamicObject noProduct = prebudget("YJS4", "CN", new String[] { "50", "0", "1" });
        // The material is cleared after the first save and the bill is saved again, so the bill
        // exists with a row that has no material.
        noProduct.getDynamicObjectCollection("entryentity").get(0).set("product", null);
        SaveServiceHelper.save(new DynamicObject[] { noProduct });

        new RebateMonthlyTask().execute(RequestContext.get(), new HashMap<>());

        DynamicObjectCollection rows = enabledSummary().getDynamicObjectCollection("entryentity");
        assertEquals(2, rows.size());
        // The expected order puts YJS2, which was saved first, ahead of YJS3.
        DynamicObject foreign = rows.get(0);
        assertEquals(0, foreign.get("taxrate"));
        assertAmount("70", foreign.getBigDecimal("prosaleamountistax"));
        assertNull(foreign.get("perunitrebateamount"));
        // None of these bills is linked to a statement, so paytype stays null.
        assertNull(foreign.get("paytype"));
        DynamicObject china = rows.get(1);
        assertAmount("3.34", china.getBigDecimal("perunitrebateamount"));
        assertAmount("8.85", china.getBigDecimal("prosaleamountistax"));
    }
}
