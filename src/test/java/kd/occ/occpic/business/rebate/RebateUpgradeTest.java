/*
 * Seeds the drp tables with rows in the older layout for KPIs, contract parties, channels,
 * policies, targets, pre-budgets and statements. It then runs RebateHelper.rebateUpgrade and
 * checks the columns that the upgrade derives, and it also checks that a second run leaves every
 * row unchanged. setUp empties each table in TABLES before inserting, so each test starts from the
 * same data. insert binds values as parameters, while rows and allTables render query results as
 * comma-joined text so that whole rows compare as strings.
 */
package kd.occ.occpic.business.rebate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;

class RebateUpgradeTest {

    private static final DBRoute DRP = DBRoute.of("drp");
    /**
     * setUp clears these tables and allTables snapshots them. A table left out of this list would
     * be neither reset nor compared in the rerun check.
     */
    private static final String[] TABLES = { "T_OCDBD_KPI", "T_OCDBD_CHANNEL", "T_OCDBD_CONTPARTIES", "T_OCCPIC_REBATEPOLICY",
            "T_OCCPIC_RP_FORMULA", "T_OCCPIC_RP_BNFCUST", "T_OCCPIC_RP_ITEMCLASS", "T_OCCPIC_REBATETARGET", "T_OCCPIC_RBTGT_FORM_DT",
            "T_OCCPIC_RBTGT_ITEMCLASS", "T_OCCPIC_REBATEPREBUDGET", "T_OCCPIC_REBATEPBDGENTRY", "T_OCCPIC_REBATESTATEMENT" };
    /**
     * OLD_CLASS_2 is put on KPI 2 and must still appear as FREBATECLASSID on policy 11 and target
     * 20. LADDER_BY_CALTYPE is the ladder type id given to both KPIs.
     */
    private static final long OLD_CLASS_2 = 1560991314798131200L;
    private static final long LADDER_BY_CALTYPE = 1031933043016896512L;

    @BeforeEach
    void setUp() {
        for (String table : TABLES) {
            DB.execute(DRP, "DELETE FROM " + table);
        }
        // KPI 1 uses code A for target calculation and rebate type and has calc bill type 77,
        // which the upgrade copies onto policy 10.
        insert("T_OCDBD_KPI", "FID,FCALBILLTYPEID,FTARGETCALTYPE,FREBATETYPE,FLADDERTYPEID", 1L, 77L, "A", "A", LADDER_BY_CALTYPE);
        insert("T_OCDBD_KPI", "FID,FREBATECLASSID,FTARGETCALTYPE,FREBATETYPE,FLADDERTYPEID,FCALSCOPETYPE", 2L, OLD_CLASS_2, "B", "C", LADDER_BY_CALTYPE, "B");
        // Contract party 500's FORGID 501 and FREPRESENTATIVEORGID 502 become FBIZORGID and
        // FBALANCEORGID on the policy and target that sign with 500.
        insert("T_OCDBD_CONTPARTIES", "FID,FORGID,FREPRESENTATIVEORGID", 500L, 501L, 502L);
        // Channel 900's customer 901 becomes the target's FBNFCUSTOMERID and the pre-budget's
        // FREBATECUSTOMERID.
        insert("T_OCDBD_CHANNEL", "FID,FCUSTOMERID", 900L, 901L);
        // The upgrade moves the highest rebate of 8 into a formula row as FICTPERCENT. It moves
        // baseline amount 1000 and quantity 5 into the beneficiary row as FBLAMOUNT and FBLQTY.
        insert("T_OCCPIC_REBATEPOLICY", "FID,FSIGNPARTYID,FKPIID,FHIGHESTREBATE,FBASELINEAMOUNT,FBASELINEQTY", 10L, 500L, 1L, 8, 1000, 5);
        insert("T_OCCPIC_REBATEPOLICY", "FID,FKPIID", 11L, 2L);
        insert("T_OCCPIC_RP_BNFCUST", "FID,FBCHANNELID", 10L, 900L);
        // Each item-class entry keeps its most detailed filled level. Entry 101 keeps the third
        // class 33, entry 102 keeps the product model 99 over the fourth class 44, and entry 103
        // has none and gets 0.
        insert("T_OCCPIC_RP_ITEMCLASS", "FENTRYID,FID,FTHIRDCLASSID,FSECCLASSID,FFIRSTCLASSID", 101L, 10L, 33L, 22L, 11L);
        insert("T_OCCPIC_RP_ITEMCLASS", "FENTRYID,FID,FPRODUCTMODELID,FFOURTHCLASSID", 102L, 10L, 99L, 44L);
        insert("T_OCCPIC_RP_ITEMCLASS", "FENTRYID,FID", 103L, 10L);
        insert("T_OCCPIC_REBATETARGET", "FID,FSIGNPARTYID,FKPIID,FBNFCHANNELID,FHIGHESTREBATE,FREBATETYPE", 20L, 500L, 2L, 900L, 3, "B");
        // Target 21 has only an id, so the upgrade must fill its derived columns with empty
        // values.
        insert("T_OCCPIC_REBATETARGET", "FID", 21L);
        insert("T_OCCPIC_RBTGT_ITEMCLASS", "FENTRYID,FID,FFIRSTLEVELID", 201L, 20L, 44L);
        insert("T_OCCPIC_REBATEPREBUDGET", "FID,FCHANNELID,FREBATETYPE,FLADDERTYPEID,FRPDESTCACULATETYPE", 30L, 900L, "A", 1031934446783336448L, "totalqty");
        // The entry's FREBATEPOLICYTARGETID of 20 is copied up to the pre-budget header.
        insert("T_OCCPIC_REBATEPBDGENTRY", "FID,FREBATEPOLICYTARGETID", 30L, 20L);
        // Statement codes A and B are rewritten to totalamount and totalqty.
        insert("T_OCCPIC_REBATESTATEMENT", "FDESTCACULATETYPE", "A");
        insert("T_OCCPIC_REBATESTATEMENT", "FDESTCACULATETYPE", "B");
    }

    private static void insert(String table, String cols, Object... values) {
        // One "?" per value lets SqlBuilder bind the values. Table and column names are
        // concatenated into the SQL, so they must be literals written in this test.
        String marks = String.join(",", Collections.nCopies(values.length, "?"));
        DB.execute(DRP, new SqlBuilder().append("INSERT INTO " + table + " (" + cols + ") VALUES (" + marks + ")", values));
    }

    /** 查询结果按行拼成文本 */
    private static List<String> rows(String sql) {
        return DB.query(DRP, sql, rs -> {
            List<String> rows = new ArrayList<>();
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    // getString returns null for SQL NULL, and appending a null String writes
                    // "null", so unset columns show as that text.
                    row.append(i > 1 ? "," : "").append(rs.getString(i));
                }
                rows.add(row.toString());
            }
            return rows;
        });
    }

    private static List<String> allTables() {
        List<String> all = new ArrayList<>();
        for (String table : TABLES) {
            List<String> rows = rows("SELECT * FROM " + table);
            // SELECT * has no ORDER BY, so sorting each table's rows keeps the snapshot
            // independent of the order the database returns them in.
            Collections.sort(rows);
            all.addAll(rows);
        }
        return all;
    }

    @Test
    void rebateUpgradeRewritesRowsOnce() {
        RebateHelper.rebateUpgrade();

        // KPI 1 had no FCALSCOPETYPE and comes out with A, and its target calculation code A is
        // rewritten to totalamount.
        assertEquals("A,1560989956279842816,totalamount,1695535217797783552,1685577941872112640,1685577107457274880",
                rows("SELECT FCALSCOPETYPE,FREBATECLASSID,FTARGETCALTYPE,FNREBATECLASSID,FNREBATETYPEID,FNLADDERTYPEID FROM T_OCDBD_KPI WHERE FID = 1").get(0));
        assertEquals("501,502,A,1560989956279842816,1031933043016896512,totalamount,77,1695535217797783552,1685577107457274880",
                rows("SELECT FBIZORGID,FBALANCEORGID,FCALSCOPETYPE,FREBATECLASSID,FLADDERTYPEID,FTARGETCALTYPE,FCALBILLTYPEID,FNREBATECLASSID,FNLADDERTYPEID FROM T_OCCPIC_REBATEPOLICY WHERE FID = 10").get(0));
        assertEquals("10,8.0000000000", rows("SELECT FID,FICTPERCENT FROM T_OCCPIC_RP_FORMULA").get(0));
        assertEquals("1000.0000000000,5.0000000000,900", rows("SELECT FBLAMOUNT,FBLQTY,FCHANNELID FROM T_OCCPIC_RP_BNFCUST").get(0));
        assertEquals("901,501,502,B,1560991314798131200,totalqty,1695535399184650240,1685578233493681152,1685577291184567296",
                rows("SELECT FBNFCUSTOMERID,FBIZORGID,FBALANCEORGID,FCALSCOPETYPE,FREBATECLASSID,FTARGETCALTYPE,FNREBATECLASSID,FNREBATETYPEID,FNLADDERTYPEID FROM T_OCCPIC_REBATETARGET WHERE FID = 20").get(0));
        assertEquals("20,3.0000000000", rows("SELECT FID,FICTPERCENT FROM T_OCCPIC_RBTGT_FORM_DT").get(0));
        assertEquals("901,20,1685577941872112640,1685576410909209600",
                rows("SELECT FREBATECUSTOMERID,FREBATEPOLICYTARGETID,FNREBATETYPEID,FNLADDERTYPEID FROM T_OCCPIC_REBATEPREBUDGET").get(0));
        assertEquals("[totalamount, totalqty]", rows("SELECT FDESTCACULATETYPE FROM T_OCCPIC_REBATESTATEMENT ORDER BY 1").toString());

        // The upgrade has to be safe to run twice: the snapshot after the first run must equal the
        // one after the second.
        List<String> afterFirstRun = allTables();
        RebateHelper.rebateUpgrade();
        assertEquals(afterFirstRun, allTables());
    }

    @Test
    void upgradeMappingsOfPartialRows() {
        RebateHelper.rebateUpgrade();

        // 只有指标的政策只改指标列；物料分类取最细的一级；无签约方和指标的任务写空值
        assertEquals("0,0,B,1560991314798131200,totalqty,1685577291184567296",
                rows("SELECT FBIZORGID,FBALANCEORGID,FCALSCOPETYPE,FREBATECLASSID,FTARGETCALTYPE,FNLADDERTYPEID FROM T_OCCPIC_REBATEPOLICY WHERE FID = 11").get(0));
        assertEquals("[101,33, 102,99, 103,0]", rows("SELECT FENTRYID,FITEMCLASSID FROM T_OCCPIC_RP_ITEMCLASS ORDER BY 1").toString());
        assertEquals("[201,44]", rows("SELECT FENTRYID,FITEMCLASSID FROM T_OCCPIC_RBTGT_ITEMCLASS").toString());
        assertEquals("0,0, ,0, ,0", rows("SELECT FBNFCUSTOMERID,FBIZORGID,FCALSCOPETYPE,FREBATECLASSID,FTARGETCALTYPE,FNLADDERTYPEID FROM T_OCCPIC_REBATETARGET WHERE FID = 21").get(0));
        // KPI 2 has rebate type C and maps to a different FNREBATETYPEID than KPI 1, which has
        // type A.
        assertEquals("[1685578435222926336]", rows("SELECT FNREBATETYPEID FROM T_OCDBD_KPI WHERE FID = 2").toString());
    }
}
