/*
 * Tests RebateACTHandle against data saved through TestData. The tests cover conversion of rebate
 * bills into receipts or rebate accounts, occupation of account amounts by orders, turning
 * occupations into payments, releasing both, locking between concurrent callers, and balance
 * queries. setUp clears the store and saves code rules, an owner, customer, account type and
 * currency before each test. Helpers build bills, accounts and order requests from these fields.
 * Each test saves accounts with amounts chosen so every assertion can be traced by hand.
 */
package kd.occ.occpic.business.handle;

import static kd.occ.occpic.business.TestData.assertAmount;
import static kd.occ.occpic.business.TestData.day;
import static kd.occ.occpic.business.TestData.dec;
import static kd.occ.occpic.business.TestData.reload;
import static kd.occ.occpic.business.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.occpic.business.TestData;
import kd.occ.occpic.business.model.OrderRebate;

class RebateACTHandleTest {

    /**
     * JUnit creates a new instance for each test, so each test gets its own handle and its own
     * fields.
     */
    private final RebateACTHandle handle = new RebateACTHandle();
    /**
     * Set in setUp and read by the helpers; a test may set accountType to null to change what
     * later helpers build.
     */
    private DynamicObject owner;
    private DynamicObject customer;
    private DynamicObject accountType;
    private DynamicObject currency;

    @BeforeEach
    void setUp() {
        // The store is cleared first, so each test starts with only what setUp saves. The two code
        // rules give new account and detail numbers the prefixes ZH and LS.
        TestData.reset();
        save("bos_coderule", "bizobject", "ocdbd_rebateaccount", "prefix", "ZH");
        save("bos_coderule", "bizobject", "ocdbd_account_detail", "prefix", "LS");
        owner = save("bos_org", "name", "华东");
        customer = save("bd_customer", "name", "明达");
        accountType = save("ocdbd_accounttype", "name", "现金");
        currency = save("bd_currency", "name", "人民币");
    }

    /** 返利单，每行为 {金额, 生效日期, 失效日期} */
    private DynamicObject rebateBill(String billNo, Object[]... rows) {
        // Rows shorter than three entries leave the missing dates null. The bill is saved and then
        // reloaded, so the handle receives the stored state.
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("occpic_rebatebill");
        bill.set("billno", billNo);
        bill.set("owner", owner);
        bill.set("customer", customer);
        bill.set("accounttype", accountType);
        bill.set("currency", currency);
        for (Object[] row : rows) {
            DynamicObject detail = bill.getDynamicObjectCollection("detail").addNew();
            detail.set("amount", dec((String) row[0]));
            detail.set("fromdate", row.length > 1 ? row[1] : null);
            detail.set("todate", row.length > 2 ? row[2] : null);
        }
        SaveServiceHelper.save(new DynamicObject[] { bill });
        return reload(bill);
    }

    private DynamicObject account(DynamicObject type, DynamicObject cur, Date from, Date to, String unused) {
        // Saves an account whose balance and unusedamount both start at the given amount; the used
        // and order-used amounts keep their defaults.
        return save("ocdbd_rebateaccount", "owner", owner, "customer", customer, "accounttype", type, "currency", cur,
                "fromdate", from, "todate", to, "balance", dec(unused), "unusedamount", dec(unused));
    }

    private OrderRebate orderRebate(String amount, String billId) {
        // Builds an order request for the fixture keys, with order number XSDD- followed by the
        // id; details() later queries by that same id.
        return new OrderRebate((Long) owner.getPkValue(), (Long) customer.getPkValue(), (Long) accountType.getPkValue(),
                (Long) currency.getPkValue(), dec(amount), billId, "XSDD-" + billId);
    }

    private DynamicObject[] details(String sourceBillId) {
        // Sorted by rebateamount ascending, so the most negative amount comes first; an order of
        // 40 split 30 and 10 gives -30, then -10.
        return BusinessDataServiceHelper.load("ocdbd_account_detail", "id", new QFilter("sourcebillid", "=", sourceBillId).toArray(), "rebateamount ASC");
    }

    @Test
    void rebateBillToAdvanceReceipts() {
        DynamicObject bill = rebateBill("R001", new Object[] { "100" }, new Object[] { "-30" });
        // With no receipt code rule yet, receipts are numbered bill number plus row index. The
        // test expects receivingtype "0" for the 100 row, and "1" with the bill id as orderid for
        // the -30 row. The balance becomes 100 - 30 = 70.
        handle.rebateBill2AdvanceACT(bill);

        DynamicObject[] receipts = BusinessDataServiceHelper.load("ocbsoc_money_receive", "id", null, "number ASC");
        assertEquals(2, receipts.length);
        assertEquals("R001-1", receipts[0].getString("number"));
        assertEquals("0", receipts[0].getString("receivingtype"));
        assertEquals("R001-2", receipts[1].getString("number"));
        assertEquals("1", receipts[1].getString("receivingtype"));
        assertEquals(bill.getPkValue().toString(), receipts[1].getString("orderid"));
        DynamicObject[] balances = BusinessDataServiceHelper.load("ocbsoc_balance", "id", new QFilter("customer", "=", customer.getPkValue()).toArray());
        assertEquals(1, balances.length);
        assertAmount("70", balances[0].getBigDecimal("balance"));
        assertEquals("E", reload(bill).getString("billstatus"));
        assertEquals("3", reload(bill).getString("settmenttype"));

        // 有收款单编码规则时按规则编号，往来余额在原记录上累加
        save("bos_coderule", "bizobject", "ocbsoc_money_receive", "prefix", "SK");
        // With the SK code rule the next receipt is numbered SK1. The 5 is added to the existing
        // balance record, giving 70 + 5 = 75.
        handle.rebateBill2AdvanceACT(rebateBill("R002", new Object[] { "5" }));
        assertEquals(1, BusinessDataServiceHelper.load("ocbsoc_money_receive", "id", new QFilter("number", "=", "SK1").toArray()).length);
        assertAmount("75", reload(balances[0]).getBigDecimal("balance"));
    }

    @Test
    void rebateBillToRebateAccounts() {
        // The existing account covers from to to with 100 unused. Rows 20 and -5 share that
        // period, while row 100 has a new period (today to today+90).
        Date from = day(-10);
        Date to = day(30);
        DynamicObject existing = account(accountType, currency, from, to, "100");
        DynamicObject bill = rebateBill("R010", new Object[] { "20", from, to }, new Object[] { "-5", from, to },
                new Object[] { "100", day(0), day(90) });
        handle.rebateBill2RebateACT(bill);

        // Expected: the existing account becomes 100 + 20 - 5 = 115 and records user 7 as
        // modifier. A new account of 100 with a ZH number is created for the new period.
        existing = reload(existing);
        assertAmount("115", existing.getBigDecimal("balance"));
        assertAmount("115", existing.getBigDecimal("unusedamount"));
        assertEquals(7L, existing.get("modifier"));
        DynamicObject created = BusinessDataServiceHelper.loadSingle("ocdbd_rebateaccount", "id",
                new QFilter("todate", "=", day(90)).toArray());
        assertAmount("100", created.getBigDecimal("unusedamount"));
        assertTrue(created.getString("number").startsWith("ZH"));
        assertEquals(customer.getPkValue(), created.getDynamicObject("customer").getPkValue());
        // One detail per row. Ascending order puts -5 first, on the existing account with
        // amounttype "3", and 100 last, on the new account.
        DynamicObject[] details = details(bill.getPkValue().toString());
        assertEquals(3, details.length);
        assertAmount("-5", details[0].getBigDecimal("rebateamount"));
        assertEquals(existing.getPkValue(), details[0].get("account.id"));
        assertEquals("3", details[0].getString("amounttype"));
        assertEquals(created.getPkValue(), details[2].get("account.id"));
        assertEquals("E", reload(bill).getString("billstatus"));
        assertEquals("2", reload(bill).getString("settmenttype"));

        // 无账户类型的返利单按类型0找账户，同一区间的第二张单更新同一个账户
        accountType = null;
        handle.rebateBill2RebateACT(rebateBill("R012", new Object[] { "7", day(0), day(60) }));
        handle.rebateBill2RebateACT(rebateBill("R013", new Object[] { "8", day(0), day(60) }));
        // Both bills share the period today to today+60, so exactly one account holds 7 + 8 = 15.
        DynamicObject[] untyped = BusinessDataServiceHelper.load("ocdbd_rebateaccount", "id", new QFilter("todate", "=", day(60)).toArray());
        assertEquals(1, untyped.length);
        assertAmount("15", untyped[0].getBigDecimal("unusedamount"));
    }

    @Test
    void rebateBillToRebateAccountsRollsBackWithoutDetailCodeRule() {
        // Points the detail code rule at another entity, so no code rule exists for account
        // details during the conversion.
        DynamicObject detailRule = BusinessDataServiceHelper.loadSingle("bos_coderule", "id", new QFilter("bizobject", "=", "ocdbd_account_detail").toArray());
        detailRule.set("bizobject", "none");
        SaveServiceHelper.save(new DynamicObject[] { detailRule });
        DynamicObject bill = rebateBill("R011", new Object[] { "20", day(-1), day(1) });

        // Expected: the handle throws with the bill number in the message, no account stays saved,
        // and the bill status stays unset.
        KDBizException e = assertThrows(KDBizException.class, () -> handle.rebateBill2RebateACT(bill));
        assertTrue(e.getMessage().contains("R011"));
        assertEquals(0, BusinessDataServiceHelper.load("ocdbd_rebateaccount", "id", null).length);
        assertNull(reload(bill).getString("billstatus"));
    }

    @Test
    void orderOccupiesSoonestExpiringAccountsFirst() {
        // later holds 50 until today+20 and sooner holds 30 until today+5. expired ended yesterday
        // and otherCurrency uses a new currency, so only later and sooner match the orders.
        DynamicObject later = account(accountType, currency, day(-10), day(20), "50");
        DynamicObject sooner = account(accountType, currency, day(-10), day(5), "30");
        DynamicObject expired = account(accountType, currency, day(-10), day(-1), "100");
        DynamicObject otherCurrency = account(accountType, save("bd_currency"), day(-10), day(1), "100");

        // Trace: order 9001 for 40 takes all 30 of sooner, then 10 of later. Order 9002 for 20
        // takes 20 more of later, leaving later with 50 - 30 = 20 unused and 30 occupied.
        handle.occupyDetail(Arrays.asList(orderRebate("40", "9001"), orderRebate("20", "9002")));

        assertAmount("0", reload(sooner).getBigDecimal("unusedamount"));
        assertAmount("30", reload(sooner).getBigDecimal("orderusedamount"));
        assertAmount("20", reload(later).getBigDecimal("unusedamount"));
        assertAmount("30", reload(later).getBigDecimal("orderusedamount"));
        assertAmount("100", reload(expired).getBigDecimal("unusedamount"));
        assertAmount("100", reload(otherCurrency).getBigDecimal("unusedamount"));
        // The details of 9001 in ascending order are -30 on sooner, then -10 on later with
        // amounttype "2".
        DynamicObject[] first = details("9001");
        assertEquals(2, first.length);
        assertAmount("-30", first[0].getBigDecimal("rebateamount"));
        assertEquals(sooner.getPkValue(), first[0].get("account.id"));
        assertAmount("-10", first[1].getBigDecimal("rebateamount"));
        assertEquals(later.getPkValue(), first[1].get("account.id"));
        assertEquals("2", first[1].getString("amounttype"));
        assertAmount("-20", details("9002")[0].getBigDecimal("rebateamount"));
    }

    @Test
    void occupationFailsAndSavesNothingWhenRebateIsShort() {
        List<OrderRebate> rebates = Collections.singletonList(orderRebate("10", "9003"));
        // No account exists yet, so even 10 cannot be covered.
        assertThrows(KDBizException.class, () -> handle.occupyDetail(rebates));

        DynamicObject sooner = account(accountType, currency, day(-10), day(5), "30");
        DynamicObject later = account(accountType, currency, day(-10), day(20), "50");
        // 30 + 50 = 80 is available in total, so 81 fails. The checks below expect both accounts
        // unchanged and no detail saved, even though 80 of the amount could have been covered.
        assertThrows(KDBizException.class, () -> handle.occupyDetail(Collections.singletonList(orderRebate("81", "9003"))));

        assertAmount("30", reload(sooner).getBigDecimal("unusedamount"));
        assertAmount("0", reload(sooner).getBigDecimal("orderusedamount"));
        assertAmount("50", reload(later).getBigDecimal("unusedamount"));
        assertEquals(0, details("9003").length);
    }

    @Test
    void occupationTurnsIntoPaymentAndPaymentIsReleased() {
        DynamicObject sooner = account(accountType, currency, day(-10), day(5), "30");
        DynamicObject later = account(accountType, currency, day(-10), day(20), "50");
        // The 60 takes sooner's 30, then 30 of later.
        handle.occupyDetail(Collections.singletonList(orderRebate("60", "9004")));

        // After conversion both details are payments with amounttype "1", and occupied amounts
        // move to used. sooner ends with 0 occupied and 30 used; later has 30 used and its unused
        // stays 20.
        handle.occupy2PayDetail(Collections.singletonList("9004"));
        DynamicObject[] pays = details("9004");
        assertEquals(2, pays.length);
        assertEquals("1", pays[0].getString("amounttype"));
        assertAmount("-30", pays[0].getBigDecimal("rebateamount"));
        assertAmount("0", reload(sooner).getBigDecimal("orderusedamount"));
        assertAmount("30", reload(sooner).getBigDecimal("usedamount"));
        assertAmount("30", reload(later).getBigDecimal("usedamount"));
        assertAmount("20", reload(later).getBigDecimal("unusedamount"));

        // Releasing the payment deletes its details and gives the used amounts back as unused:
        // sooner returns to 30 and later to 50.
        handle.delPayDetailBySourceBillIds(Collections.singletonList("9004"));
        assertEquals(0, details("9004").length);
        assertAmount("0", reload(sooner).getBigDecimal("usedamount"));
        assertAmount("30", reload(sooner).getBigDecimal("unusedamount"));
        assertAmount("50", reload(later).getBigDecimal("unusedamount"));
    }

    @Test
    void releasingOccupationGivesTheAmountBack() {
        DynamicObject sooner = account(accountType, currency, day(-10), day(5), "30");
        // Both orders draw on the one 30 account, 25 and then 5, leaving nothing unused.
        handle.occupyDetail(Collections.singletonList(orderRebate("25", "9005")));
        handle.occupyDetail(Collections.singletonList(orderRebate("5", "9006")));

        // Releasing 9005 removes only its own detail: orderusedamount becomes 30 - 25 = 5 and
        // unused becomes 0 + 25 = 25.
        handle.delOccupyDetailBySourceBillIds(Collections.singletonList("9005"));

        assertEquals(0, details("9005").length);
        assertEquals(1, details("9006").length);
        assertAmount("5", reload(sooner).getBigDecimal("orderusedamount"));
        assertAmount("25", reload(sooner).getBigDecimal("unusedamount"));
    }

    private String lockKey(DynamicObject type) {
        // Plain concatenation of the path and the four ids with no separator. The tests hold this
        // key to block the handle on the accounts of that owner, customer, type and currency.
        return "/drp/drm/updaterebateact" + owner.getPkValue() + customer.getPkValue() + type.getPkValue() + currency.getPkValue();
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** 另一线程持有这些账户的占用锁300毫秒，动作须等它释放后才完成 */
    private void assertWaitsForTheOccupationLock(Runnable action) throws Exception {
        // The holder thread takes the lock, counts down the latch, sleeps 300 ms, records the
        // release time and unlocks. The action runs only after the latch, so it has to wait on the
        // lock. The check then expects releasedAt to be set and not later than now, which means
        // the action finished after the release.
        String key = lockKey(accountType);
        CountDownLatch locked = new CountDownLatch(1);
        AtomicLong releasedAt = new AtomicLong();
        Thread holder = new Thread(() -> {
            DLock lock = DLock.createReentrant(key, "test");
            lock.tryLock(1000);
            locked.countDown();
            pause(300);
            releasedAt.set(System.nanoTime());
            lock.unlock();
        });
        holder.start();
        // Waits until the holder owns the lock before running the action.
        locked.await();
        action.run();
        assertTrue(releasedAt.get() > 0 && System.nanoTime() >= releasedAt.get());
        // Joined after the check so the holder has finished unlocking before the next call takes
        // the same key.
        holder.join();
    }

    @Test
    void conversionAndReversalWaitForTheOccupationLockOfTheSameAccounts() throws Exception {
        DynamicObject sooner = account(accountType, currency, day(-10), day(5), "30");
        // Occupies 10, leaving 20 unused. The release under the held lock must restore 30, and a
        // rebate bill of 5 for the same period must then raise it to 35.
        handle.occupyDetail(Collections.singletonList(orderRebate("10", "9007")));

        assertWaitsForTheOccupationLock(() -> handle.delOccupyDetailBySourceBillIds(Collections.singletonList("9007")));
        assertAmount("30", reload(sooner).getBigDecimal("unusedamount"));
        DynamicObject bill = rebateBill("R012", new Object[] { "5", day(-10), day(5) });
        assertWaitsForTheOccupationLock(() -> handle.rebateBill2RebateACT(bill));
        assertAmount("35", reload(sooner).getBigDecimal("unusedamount"));
    }

    /** 另一线程持有第二组的锁；第一组做完时（firstDone），动作须仍占着第一组的锁，直到事务结束 */
    private void assertHoldsTheFirstLockUntilTheEnd(String firstKey, String secondKey, BooleanSupplier firstDone, Runnable action) throws Exception {
        CountDownLatch locked = new CountDownLatch(1);
        AtomicBoolean firstLockFree = new AtomicBoolean();
        // The holder takes the second group's lock, signals, then polls firstDone up to 500 times
        // at 10 ms. Once firstDone is true, it tries the first lock for 100 ms while the action is
        // still blocked on the second lock. Getting the first lock would mean the action released
        // it before finishing, and firstLockFree records that.
        Thread holder = new Thread(() -> {
            DLock lock = DLock.createReentrant(secondKey, "test");
            lock.tryLock(1000);
            locked.countDown();
            for (int i = 0; i < 500 && !firstDone.getAsBoolean(); i++) {
                pause(10);
            }
            DLock firstLock = DLock.createReentrant(firstKey, "test");
            if (firstLock.tryLock(100)) {
                firstLockFree.set(true);
                firstLock.unlock();
            }
            lock.unlock();
        });
        holder.start();
        locked.await();
        action.run();
        holder.join();
        // firstDone must be true, showing the first group was finished while the holder waited,
        // and the holder must never have obtained the first lock.
        assertTrue(firstDone.getAsBoolean());
        assertFalse(firstLockFree.get());
    }

    @Test
    void occupationAndReleaseHoldTheirLocksUntilTheTransactionEnds() throws Exception {
        DynamicObject otherType = save("ocdbd_accounttype", "name", "货补");
        Map<String, DynamicObject> groups = new HashMap<>();
        // One 30 account per type, keyed by its lock key; the map's iteration order decides which
        // group counts as the first.
        groups.put(lockKey(accountType), account(accountType, currency, day(-10), day(5), "30"));
        groups.put(lockKey(otherType), account(otherType, currency, day(-10), day(5), "30"));
        // 按占用和归还时的分组顺序取第一组和第二组
        Iterator<Map.Entry<String, DynamicObject>> order = groups.entrySet().iterator();
        Map.Entry<String, DynamicObject> first = order.next();
        String secondKey = order.next().getKey();
        OrderRebate other = new OrderRebate((Long) owner.getPkValue(), (Long) customer.getPkValue(), (Long) otherType.getPkValue(),
                (Long) currency.getPkValue(), dec("10"), "9008", "XSDD-9008");

        // Occupying 10 from each type drops the first group's account to 20 while the action waits
        // on the second lock. Releasing order 9008 then brings it back to 30 under the same check.
        assertHoldsTheFirstLockUntilTheEnd(first.getKey(), secondKey, () -> reload(first.getValue()).getBigDecimal("unusedamount").intValue() == 20,
                () -> handle.occupyDetail(Arrays.asList(orderRebate("10", "9008"), other)));
        assertHoldsTheFirstLockUntilTheEnd(first.getKey(), secondKey, () -> reload(first.getValue()).getBigDecimal("unusedamount").intValue() == 30,
                () -> handle.delOccupyDetailBySourceBillIds(Collections.singletonList("9008")));
    }

    @Test
    void balancesOfTodaysValidAccounts() {
        DynamicObject otherType = save("ocdbd_accounttype", "name", "货补");
        // This type has 30 and 12 valid today (the 12 ends today), 100 that expired yesterday and
        // 100 that starts tomorrow; the other type has 50.
        account(accountType, currency, day(-10), day(5), "30");
        account(accountType, currency, day(-1), day(0), "12");
        account(otherType, currency, day(-10), day(5), "50");
        account(accountType, currency, day(-10), day(-1), "100");
        account(accountType, currency, day(1), day(10), "100");

        // Only accounts valid today count: 30 + 12 + 50 = 92 for both unusedamount and balance,
        // with nothing occupied.
        Map<String, BigDecimal> mine = RebateACTHandle.getAccountBalance4MyAccount(owner.getPkValue(), customer.getPkValue());
        assertAmount("92", mine.get("unusedamount"));
        assertAmount("92", mine.get("balance"));
        assertAmount("0", mine.get("orderusedamount"));
        // Keyed by account type id as text: 30 + 12 = 42 for this type and 50 for the other; the
        // expired and future accounts are left out.
        Map<String, BigDecimal> byType = RebateACTHandle.getAllAccountBalance4Order(owner.getPkValue(), customer.getPkValue(), currency.getPkValue());
        assertEquals(2, byType.size());
        assertAmount("42", byType.get(accountType.getPkValue().toString()));
        assertAmount("50", byType.get(otherType.getPkValue().toString()));
        // A customer without any account still gets the requested key, with 0.
        Map<String, BigDecimal> none = RebateACTHandle.getAccountAmounts(owner.getPkValue(), save("bd_customer").getPkValue(), new String[] { "balance" });
        assertAmount("0", none.get("balance"));
        // The filter has no date condition, so all four accounts of this type count: 30 + 12 + 100
        // + 100 = 242. The group key is the owner id and the type id concatenated.
        Map<String, Map<String, BigDecimal>> grouped = RebateACTHandle.getAccountBalance(new QFilter("owner", "=", owner.getPkValue()),
                new String[] { "owner", "accounttype" }, new String[] { "unusedamount" });
        assertAmount("242", grouped.get("" + owner.getPkValue() + accountType.getPkValue()).get("unusedamount"));
    }
}
