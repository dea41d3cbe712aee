/*
 * Tests the task that fills the rebate base table occpibc_rebatebasetab from sales outbound bills
 * through each enabled data fetch rule and the conversion rule it names. Each test saves
 * conversion rules that map amount to rebateamount and ocdbd_datafetchrule records that point at
 * them. It then runs the task with the current request context and an empty parameter map, and
 * reloads records to check the base table rows and the createtype the task writes back to each
 * rule. The meta-route table T_BOTP_CONVERTRULE is the only other input, so it has to be filled
 * before runTask.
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
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.occpic.business.TestData;

class RebateBaseTabTaskTest {

    /**
     * Fixed ids that are used both as ids of saved botp_convertrule records and as FMASTERID and
     * FPARENTID values in T_BOTP_CONVERTRULE, so that the two sides match.
     */
    private static final String SYS_RULE_1 = "1378232960813412352";
    private static final String SYS_RULE_2 = "1388261372889974784";

    @BeforeEach
    void setUp() {
        TestData.reset();
        // This table is in the meta route database and is emptied by raw SQL, so a row inserted by
        // one test cannot change the createtype that another test expects.
        DB.execute(DBRoute.meta, "DELETE FROM T_BOTP_CONVERTRULE");
        // Two sales outbound bills, with amounts 100 and 200, are the source rows that every
        // enabled rule should turn into two base table rows.
        save("im_saloutbill", "billno", "XS1", "amount", dec("100"));
        save("im_saloutbill", "billno", "XS2", "amount", dec("200"));
    }

    /** 转换规则：销售出库单的 amount 带到底表的 rebateamount */
    private String convertRule(String id) {
        // A null id leaves the key unset so that the save assigns one; a given id lets a test tie
        // the rule to ids in T_BOTP_CONVERTRULE. The returned text is what the data fetch rule
        // stores as convertruleid.
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("botp_convertrule");
        rule.set("id", id == null ? null : Long.valueOf(id));
        rule.set("sourceentitynumber", "im_saloutbill");
        DynamicObject fieldMap = rule.getDynamicObjectCollection("fieldmap").addNew();
        fieldMap.set("sourcefield", "amount");
        fieldMap.set("targetfield", "rebateamount");
        SaveServiceHelper.save(new DynamicObject[] { rule });
        return rule.getPkValue().toString();
    }

    private DynamicObject rule(String convertRuleId, String enable, String createType) {
        // Saves a rule of data type B whose number is R followed by the conversion rule id;
        // createType is the value before the run, which may be blank, empty, null or preset.
        return save("ocdbd_datafetchrule", "number", "R" + convertRuleId, "datatype", "B", "enable", enable,
                "convertruleid", convertRuleId, "createtype", createType);
    }

    private DynamicObject[] bills(DynamicObject rule) {
        // Rows are sorted by rebateamount ascending, so index 0 is the row made from the 100 bill.
        return BusinessDataServiceHelper.load("occpibc_rebatebasetab", "id",
                new QFilter("datafetchrule", "=", rule.getPkValue()).toArray(), "rebateamount ASC");
    }

    private void runTask() {
        new RebateBaseTabTask().execute(RequestContext.get(), new HashMap<>());
    }

    @Test
    void baseTableBillsOfEnabledRules() {
        DynamicObject rule = rule(convertRule(null), "1", " ");
        DynamicObject disabled = rule(convertRule(null), "0", "2");
        // stale belongs to the disabled rule and orphan to rule id 42, which was never saved;
        // after the run both must be gone.
        DynamicObject stale = save("occpibc_rebatebasetab", "datafetchrule", disabled.getPkValue(), "sourcebillid", 1L);
        DynamicObject orphan = save("occpibc_rebatebasetab", "datafetchrule", 42L, "sourcebillid", 1L);

        runTask();

        DynamicObject[] bills = bills(rule);
        assertEquals(2, bills.length);
        assertAmount("100", bills[0].getBigDecimal("rebateamount"));
        // The blank createtype of a rule whose conversion rule appears in no meta row is filled in
        // as 2.
        assertEquals("2", reload(rule).getString("createtype"));
        assertNull(reload(stale));
        assertNull(reload(orphan));

        // A third bill followed by a second run must give 3 rows, not 2 + 3, so earlier rows must
        // not be duplicated by a rerun.
        save("im_saloutbill", "billno", "XS3", "amount", dec("300"));
        runTask();
        assertEquals(3, bills(rule).length);
    }

    @Test
    void createTypeOfSystemRulesFollowsTheMetaConvertRules() {
        // One meta row with SYS_RULE_1 as FMASTERID and SYS_RULE_2 as FPARENTID; the checks below
        // expect createtype 1 for the FPARENTID rule and 2 for the FMASTERID rule.
        DB.execute(DBRoute.meta, new SqlBuilder().append("INSERT INTO T_BOTP_CONVERTRULE (FID,FMASTERID,FPARENTID) VALUES (?,?,?)",
                "x1", SYS_RULE_1, SYS_RULE_2));
        DynamicObject extended = rule(convertRule(SYS_RULE_1), "1", " ");
        DynamicObject system = rule(convertRule(SYS_RULE_2), "1", null);
        DynamicObject custom = rule(convertRule(null), "1", "");
        // A blank conversion rule id must leave createtype null and produce no base rows.
        DynamicObject noConvertRule = rule(" ", "1", null);
        // A preset createtype of 1 must be kept even though its conversion rule is in no meta row,
        // and this rule still gets both bills.
        DynamicObject presetSystem = rule(convertRule(null), "1", "1");

        runTask();

        assertEquals("2", reload(extended).getString("createtype"));
        assertEquals("1", reload(system).getString("createtype"));
        assertEquals("2", reload(custom).getString("createtype"));
        assertNull(reload(noConvertRule).getString("createtype"));
        assertEquals(2, bills(system).length);
        assertEquals(0, bills(noConvertRule).length);
        assertEquals("1", reload(presetSystem).getString("createtype"));
        assertEquals(2, bills(presetSystem).length);
    }
}
