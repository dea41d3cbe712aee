/*
 * Seeds a small data set, drives the rebate module end to end, and prints what it produced. It
 * sets the current user and saves code rules and base records. It then builds a rebate bill, a
 * prebudget linked to a statement, and a data fetch rule with two sales out bills. Next it runs
 * the base-table and monthly tasks, converts the rebate bill into accounts, occupies 900 for order
 * 7001 and turns that occupation into payment. Each block reads records that earlier blocks saved,
 * so the blocks must run in this order.
 */
package kd.occ.occpic.example;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.occpic.business.handle.RebateACTHandle;
import kd.occ.occpic.business.model.OrderRebate;
import kd.occ.occpic.business.rebate.RebateHelper;
import kd.occ.occpic.business.task.RebateBaseTabTask;
import kd.occ.occpic.business.task.RebateMonthlyTask;

/**
 * 启动示例：替宿主做它的那一份——设当前用户，往宿主替身里放一小份数据，再调用本模块的入口
 */
public class RebateExample {

    public static void main(String[] args) {
        // The current user id is set before anything is saved; the handle tests expect the current
        // user back as the modifier of accounts the handle updates.
        RequestContext.get().setCurrUserId(10001L);

        // 编码规则
        save("bos_coderule", "bizobject", "ocdbd_rebateaccount", "prefix", "FLZH-");
        save("bos_coderule", "bizobject", "ocdbd_account_detail", "prefix", "FLLS-");
        // 基础资料
        DynamicObject owner = save("bos_org", "name", "华东销售公司");
        DynamicObject customer = save("bd_customer", "name", "明达商贸");
        DynamicObject accountType = save("ocdbd_accounttype", "name", "现金返利");
        DynamicObject currency = save("bd_currency", "name", "人民币");

        // 返利单：两行，各自的有效期都包含今天
        Date today = DateUtil.getNowDate();
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("occpic_rebatebill");
        bill.set("billno", "FLD-0001");
        bill.set("owner", owner);
        bill.set("customer", customer);
        bill.set("accounttype", accountType);
        bill.set("currency", currency);
        // The two rows have different validity periods (today-10 to today+20, and today-5 to
        // today+60). Going by the handle tests, they land in two separate accounts of 800 and 500.
        addDetail(bill, "800", DateUtil.dayAdd(today, -10), DateUtil.dayAdd(today, 20));
        addDetail(bill, "500", DateUtil.dayAdd(today, -5), DateUtil.dayAdd(today, 60));
        SaveServiceHelper.save(new DynamicObject[] { bill });

        // 预结算单及其产品（产品分组五层）、区域和关联的返利结算单
        DynamicObject group = null;
        // Each new group takes the previous one as its parent, so after the loop group holds the
        // deepest, fifth-level group and the product hangs at the bottom of the chain.
        for (int level = 1; level <= 5; level++) {
            group = save("bd_productgroup", "name", "分组" + level, "parent", group);
        }
        DynamicObject product = save("bd_material", "product_code", "P-100", "group", group);
        DynamicObject prebudget = save("occpic_rebateprebudget", "billno", "YJS-0001", "name", "三季度返利",
                "rparea", save("ocdbd_area", "number", "CN"), "customer", customer);
        DynamicObject row = prebudget.getDynamicObjectCollection("entryentity").addNew();
        row.set("product", product);
        row.set("rebateamount", new BigDecimal("1130"));
        row.set("hasbudgetamount", new BigDecimal("565"));
        row.set("proconsignqty", new BigDecimal("3"));
        SaveServiceHelper.save(new DynamicObject[] { prebudget });
        DynamicObject statement = save("occpic_rebatestatement", "paytype", "B");
        // Writes the link row straight into the table on the drp route, with the prebudget key as
        // FSBILLID and the statement key as FTBILLID. Both objects must already be saved so that
        // their keys exist.
        DB.execute(DBRoute.of("drp"), new SqlBuilder().append("INSERT INTO T_OCCPIC_REBATESTATEMENT_TC (FSBILLID,FTBILLID) VALUES (?,?)",
                prebudget.getPkValue(), statement.getPkValue()));

        // 返利数据列表规则：转换规则把销售出库单的金额带到底表
        DynamicObject convertRule = save("botp_convertrule", "sourceentitynumber", "im_saloutbill");
        DynamicObject fieldMap = convertRule.getDynamicObjectCollection("fieldmap").addNew();
        fieldMap.set("sourcefield", "amount");
        fieldMap.set("targetfield", "amount");
        SaveServiceHelper.save(new DynamicObject[] { convertRule });
        // The rule has enable "1", datatype "B" and holds the convert rule id as text. That is the
        // form DataFetchRuleHelper reads back through getStrPkValue and Convert.toLong.
        save("ocdbd_datafetchrule", "number", "GZ-01", "datatype", "B", "enable", "1",
                "convertruleid", String.valueOf(convertRule.getPkValue()));
        // These are bills of the convert rule's source entity. DataFetchRuleHelper turns each one
        // that has no base-table record into a base-table bill, copying amount through the
        // amount-to-amount field map.
        save("im_saloutbill", "billno", "XSCK-01", "amount", new BigDecimal("2000"));
        save("im_saloutbill", "billno", "XSCK-02", "amount", new BigDecimal("3000"));

        // 宿主调度两个定时任务
        new RebateBaseTabTask().execute(RequestContext.get(), new HashMap<>());
        new RebateMonthlyTask().execute(RequestContext.get(), new HashMap<>());

        // 返利单转返利账户，订单占用900，再转支付
        RebateACTHandle handle = new RebateACTHandle();
        // The bill is loaded again from storage, so the handle receives the saved bill with its
        // detail rows.
        handle.rebateBill2RebateACT(BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "occpic_rebatebill"));
        // The primary keys are cast to Long and unboxed; a key of another type throws
        // ClassCastException here.
        long ownerId = (Long) owner.getPkValue();
        long customerId = (Long) customer.getPkValue();
        // Order 7001 asks for 900. Going by the handle tests, the soonest-expiring account (800,
        // ending today+20) is used up first and the remaining 100 comes from the 500 account.
        handle.occupyDetail(Collections.singletonList(new OrderRebate(ownerId, customerId, (Long) accountType.getPkValue(),
                (Long) currency.getPkValue(), new BigDecimal("900"), "7001", "XSDD-7001")));
        // Converts the occupation recorded under source bill id 7001 into payment, so the accounts
        // printed below show used amounts instead of order-occupied ones.
        handle.occupy2PayDetail(Collections.singletonList("7001"));

        System.out.println("返利账户汇总: " + RebateACTHandle.getAccountBalance4MyAccount(ownerId, customerId));
        System.out.println("订单可用返利: " + RebateHelper.getAccountBalance4Order(ownerId, customerId,
                (Long) accountType.getPkValue(), (Long) currency.getPkValue()));
        // Ordered by todate, so accounts print soonest-expiring first. Going by the handle tests,
        // the first shows 0 unused and 800 used, and the second 400 unused and 100 used.
        for (DynamicObject account : BusinessDataServiceHelper.load("ocdbd_rebateaccount", "id", null, "todate ASC")) {
            System.out.println("返利账户 " + account.getString("number") + ": 余额 " + account.getBigDecimal("balance")
                    + ", 未使用 " + account.getBigDecimal("unusedamount") + ", 已使用 " + account.getBigDecimal("usedamount"));
        }
        System.out.println("返利底表单: " + BusinessDataServiceHelper.load("occpibc_rebatebasetab", "id", null).length);
        // Only monthly tables whose enable is "1" are listed.
        for (DynamicObject monthly : BusinessDataServiceHelper.load("occpic_rebatemonthly", "id", new QFilter("enable", "=", "1").toArray())) {
            System.out.println("月结表 " + monthly.getString("name") + ":");
            for (DynamicObject entry : monthly.getDynamicObjectCollection("entryentity")) {
                System.out.println("  " + entry.getString("billno") + " 本期返利 " + entry.getBigDecimal("prosaleamount")
                        + ", 不含税 " + entry.getBigDecimal("prosaleamountistax") + ", 单位返利 " + entry.getBigDecimal("perunitrebateamount")
                        + ", 税率 " + entry.get("taxrate") + ", 付款方式 " + entry.getString("paytype")
                        + ", 一级分组 " + entry.getString("firstproductclass.name"));
            }
        }
    }

    /** 新建并保存一个对象，属性按名称、值成对给出 */
    private static DynamicObject save(String entityName, Object... properties) {
        // Properties are read in pairs, name then value. An odd count throws
        // ArrayIndexOutOfBoundsException and a non-String name throws ClassCastException. The
        // object is saved before it is returned, so callers can use its primary key at once.
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entityName);
        for (int i = 0; i < properties.length; i += 2) {
            obj.set((String) properties[i], properties[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] { obj });
        return obj;
    }

    /**
     * Appends a detail row without saving anything; the caller saves the bill once, after all rows
     * are added. The amount is parsed from text, so "800" is exact.
     */
    private static void addDetail(DynamicObject bill, String amount, Date fromDate, Date toDate) {
        DynamicObject detail = bill.getDynamicObjectCollection("detail").addNew();
        detail.set("amount", new BigDecimal(amount));
        detail.set("fromdate", fromDate);
        detail.set("todate", toDate);
    }
}
