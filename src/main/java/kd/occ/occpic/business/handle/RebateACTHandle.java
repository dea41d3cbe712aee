/*
 * Moves rebate amounts between rebate bills, rebate accounts and account flow details, with each
 * public entry point running its work under a transaction opened with TX.required. A rebate bill
 * is either turned into settled advance receipts plus one balance update, or posted into
 * per-period rebate accounts with one flow detail per bill line. Orders then occupy account funds,
 * earliest expiry first, recording negative flow details. Those details can later be released,
 * turned into payment, or payment released: the details are deleted and their summed amounts are
 * reversed on the accounts. Account changes run under a distributed lock keyed by owner, customer,
 * account type and currency, and the acquired locks are freed only after the transaction ends.
 */
package kd.occ.occpic.business.handle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.CodeRuleServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.handler.BalanceHandler;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.UserUtil;
import kd.occ.occpic.business.model.OrderRebate;

public class RebateACTHandle {

    /**
     * Shared prefix for every lock key built by getDLockKey, so rebate posting, order occupation
     * and detail reversal for the same owner, customer, type and currency all contend for the same
     * lock.
     */
    private static final String DLOCK_KEY_PREFIX = "/drp/drm/updaterebateact";
    /**
     * Message attached to each lock, loaded from the resource bundle on every call.
     */
    private static String getDLOCK_MSG(){
    	return ResManager.loadKDString("更新或创建返利账户", "RebateACTHandle_0", "occ-occpic-business", new Object[0]);
    }

    private static final long WAIT_TIME = 180000L; //3*60*1000
    /**
     * Both fields are evaluated once, when the handler object is constructed, so every record
     * created or modified through one instance carries this user and the same captured time,
     * however long the instance lives.
     */
    private final Object userId = UserUtil.getUserID();//当前用户
    private final Object now = new Date();//当前时间


    /**
     * 返利单转预收款：每个明细行生成一张收款单，返利金额<0时收款类型为"1"，否则为"0"
     * @param rebateBill 返利单
     *     1、生成预收款单后状态设置为结清
     */
    public void rebateBill2AdvanceACT(DynamicObject rebateBill) {
        // The tag is built from the class and method name. Any exception marks the transaction for
        // rollback and is rethrown as a business exception carrying the bill number and the
        // cause's message, without the cause object attached.
        String tranTag = RebateACTHandle.class.getName() + ".rebateBill2AdvanceACT";
        try (TXHandle h = TX.required(tranTag)) {
            try {
                doRebateBill2AdvanceACT(rebateBill);
            } catch (Exception e) {
                h.markRollback();
                String billNo = rebateBill.getString("billno");
                throw new KDBizException(String.format(ResManager.loadKDString("返利单【%1$s】转预收款失败：%2$s", "RebateACTHandle_1", "occ-occpic-business", new Object[0]), billNo,e.getMessage()));
            }
        }
    }

    /**
     * @param rebateBill   返利单
     *     1、生成预收款单
     *     2、更新往来余额
     *     3、设置单据状态并保存
     */
    private void doRebateBill2AdvanceACT(DynamicObject rebateBill) {
        DynamicObjectCollection details = rebateBill.getDynamicObjectCollection("detail");
        // A bill without lines returns before anything is built or saved, so its status and
        // settlement type stay unchanged.
        if(details.size() == 0){
            return;
        }
        BigDecimal amount = BigDecimal.ZERO;
        DynamicObject[] advanceDetailArr = new DynamicObject[details.size()];
        //1、生成预收款单
        for(int i = 0, len = details.size(); i < len; i++){
            advanceDetailArr[i] = newAdvanceDetail(rebateBill,details.get(i));
            // This is a signed sum: lines of 100 and -30 give 70. That one figure goes to the
            // balance update, while each line still gets its own receipt.
            amount = amount.add(details.get(i).getBigDecimal("amount"));//累计结算金额
        }
        //往来余额表相关处理
        Object ownerId = rebateBill.getDynamicObject("owner").get("id");
        Object customerId = rebateBill.getDynamicObject("customer").get("id");
        rebateBill.set("billstatus","E");
        rebateBill.set("settmenttype", "3");//转预收款结清
        // The balance update runs before the receipts and the bill are saved. All three run inside
        // the transaction opened by rebateBill2AdvanceACT, so an exception in a later save rolls
        // back the earlier saves.
        BalanceHandler.updateBalance(ownerId,customerId, amount, null);
        SaveServiceHelper.save(advanceDetailArr);
        SaveServiceHelper.save(new DynamicObject[]{rebateBill});
    }

    /**
     * 根据返利单和详情行生成预收款单(新增)
     * @param rebateBill
     * @param detail
     * @return
     */
    private DynamicObject newAdvanceDetail(DynamicObject rebateBill,DynamicObject detail){
        DynamicObject info = BusinessDataServiceHelper.newDynamicObject("ocbsoc_money_receive");
        BigDecimal amount = detail.getBigDecimal("amount");
        info.set("amount",amount);
        info.set("currency",rebateBill.getDynamicObject("currency"));
        // Negative line amounts, such as -30, give receiving type "1"; zero and positive amounts
        // give "0".
        info.set("receivingtype",amount.compareTo(BigDecimal.ZERO) < 0 ? "1" : "0");
        info.set("paymenttype","0");
        info.set("paymentchannel","0");
        info.set("isaddnew","0");
        info.set("isrefund","0");
        info.set("approverid",userId);
        info.set("creatorid",userId);
        // approvetime, createtime and paymenttime all take the instance's single captured time, so
        // the receipts of one bill share one timestamp.
        info.set("approvetime",now);
        info.set("createtime",now);
        info.set("paymenttime",now);
        info.set("status","C");//结清
        info.set("remark",ResManager.loadKDString("返利单转预收款","RebateACTHandle_2", "occ-occpic-business", new Object[0]));
        info.set("owner",rebateBill.getDynamicObject("owner"));
        info.set("contactscustomer",rebateBill.getDynamicObject("customer"));//客户
        // The receipt points back to the bill by its primary key as text, and ordertype marks the
        // source as a rebate.
        info.set("orderid",rebateBill.get("id").toString());//收款单来源单据,主键
        info.set("ordertype","rebate");//来源单据
        Object no = getAdvanceDetailNO(info);
        if(no == null){
            //没有编码规则时使用返利单号加行号
            no = rebateBill.getString("billno") + "-" + detail.get("seq");
        }
        info.set("number",no);
        return info;
    }

    /**
     * 直接使用单据上的编码规则编号
     * @param detail
     * @return
     */
    private Object getAdvanceDetailNO(DynamicObject detail){
        // When the receipt entity has no code rule, this returns null instead of throwing, unlike
        // createAccountNumber and createDetailNumber.
        CodeRuleInfo codeRuleInfo = CodeRuleServiceHelper.getCodeRule(detail.getDataEntityType().getName(), detail, null);
        if (codeRuleInfo != null) {
            return CodeRuleServiceHelper.getNumber(codeRuleInfo, detail);
        }
        return null;
    }
    /**
     * 返利单审核通过,转返利账户（流水账户和流水明细账户）
     * @param rebateBill
     * 1、生成返利账户和返利明细账户
     * 2、返利账户按生效日期和失效日期区分，已存在则更新，不存在则新增
     */
    public void rebateBill2RebateACT(DynamicObject rebateBill){
        String tranTag = RebateACTHandle.class.getName() + ".rebateBill2RebateACT";
        // doRebateBill2RebateACT adds a lock to this list once it is held. The finally below runs
        // after try-with-resources has closed the transaction handle, so locks are released only
        // after commit or rollback.
        List<DLock> locks = new ArrayList<>();//事务结束后才释放的分布式锁
        try (TXHandle h = TX.required(tranTag)) {
            try {
                doRebateBill2RebateACT(rebateBill,locks);
            } catch (Exception e) {
                h.markRollback();
                String billNo = rebateBill.getString("billno");
                throw new KDBizException(String.format(ResManager.loadKDString("返利单【%1$s】转返利账户失败：%2$s", "RebateACTHandle_3", "occ-occpic-business", new Object[0]), billNo,e.getMessage()));
            }
        } finally {
            // When tryLock timed out, nothing was added to the list, so nothing is unlocked here.
            unlockAll(locks);
        }
    }

    /**
     * 事务提交或回滚之后释放分布式锁，其它进程拿到锁时读到的是已提交的账户金额
     * @param locks
     */
    private void unlockAll(List<DLock> locks){
        // Releases the locks in the order they were acquired; an empty list releases nothing.
        for(DLock lock : locks){
            lock.unlock();
        }
    }

    /**
     * 根据返利单头获取DLock
     * @param rebateBill
     * @return
     */
    private DLock getDlockByRebateBill(DynamicObject rebateBill) {
        // These are dotted property paths on the bill. For equal ids, the resulting key matches
        // the ones built from OrderRebate ids or from detail rows.
        Object ownerId = rebateBill.get("owner.id");
        Object customerId = rebateBill.get("customer.id");
        Object accounttypeId = rebateBill.get("accounttype.id");
        Object currencyId = rebateBill.get("currency.id");
        // The lock is reentrant, so a holder can take the same key again without blocking itself.
        return DLock.createReentrant(getDLockKey(ownerId,customerId,accounttypeId,currencyId), getDLOCK_MSG());
    }

    /**
     * 拼接DLockKey
     * @param ownerId
     * @param customerId
     * @param accounttypeId
     * @param currencyId
     * @return
     */
    private String getDLockKey(Object ownerId,Object customerId,Object accounttypeId,Object currencyId){
        // Ids are appended after the prefix with no separator. Owner 1, customer 2, type 3 and
        // currency 4 give "/drp/drm/updaterebateact1234".
        return new StringBuffer(DLOCK_KEY_PREFIX).append(ownerId).append(customerId).append(accounttypeId).append(currencyId).toString();
    }
    /**
     * 返利转账户,转返利账户（流水账户和流水明细账户）
     * @param rebateBill
     * @param locks 已获得的锁，事务结束后释放
     */
    private void doRebateBill2RebateACT(DynamicObject rebateBill,List<DLock> locks){
        DLock lock = getDlockByRebateBill(rebateBill);
        // The lock is handed to locks in finally only after tryLock succeeded, and released when
        // the transaction has ended. Any failure inside is replaced by a generic retry message.
        if(lock.tryLock(WAIT_TIME)){
            try {
                afterDLock4RebateACT(rebateBill);
            } catch(Exception e){
                // The original exception is dropped here and only the bill number reaches the
                // message; rebateBill2RebateACT then wraps this message again.
                throw new KDBizException(String.format(ResManager.loadKDString("返利单【%1$s】转返利账户任务失败，建议稍后重试", "RebateACTHandle_4", "occ-occpic-business", new Object[0]), rebateBill.get("billno")));
            } finally {
                // The lock is handed over even when the work failed, so the outer finally still
                // releases it after rollback.
                locks.add(lock);
            }
        } else {
            throw new KDBizException(String.format(ResManager.loadKDString("返利单【%1$s】转返利账户任务等待超时【%2$s ms】，建议稍后重试", "RebateACTHandle_5", "occ-occpic-business", new Object[0]),
            		rebateBill.get("billno"), WAIT_TIME));
        }
    }

    /**
     * 成功获得分布式锁之后的处理逻辑
     * @param rebateBill
     */
    private void afterDLock4RebateACT(DynamicObject rebateBill) {
        //1、获取账户流水明细信息
        QFilter hFs = getAccountFilter(rebateBill);
        // Caches accounts that were found or created in this run, keyed by a line's period. Lines
        // with the same fromdate and todate share one account object and one database lookup.
        Map<String,DynamicObject> accounts = new HashMap<>();
        //存放返利账户
        List<DynamicObject> accountList = new ArrayList<>();
        //存放返利明细账户
        List<DynamicObject> detailList = new ArrayList<>();
        //新增的返利账户
        List<DynamicObject> accountSaveList = new ArrayList<>();
        //更新的返利账户
        List<DynamicObject> accountUpdateList = new ArrayList<>();
        //2、循环明细行
        DynamicObject account = null;
        DynamicObject detail = null;
        DynamicObjectCollection entrys = rebateBill.getDynamicObjectCollection("detail");
        QFilter fs = null;
        String cols;
        for(DynamicObject entry : entrys){
            //2.1、按生效日期和失效日期校验是否已经处理过
            String key = "" + entry.getDate("fromdate").getTime() + entry.getDate("todate").getTime();
            account = accounts.get(key);

            if(account == null){
                //2.2、获取账户
                fs = new QFilter("fromdate","=",entry.get("fromdate"))
                    .and("todate","=",entry.get("todate"))
                    .and(hFs);
                cols = F7Utils.getSelectCols(new String[]{"id","number","balance","unusedamount","modifier","updatedatetime"});
                // Only the listed columns are loaded. balance and unusedamount are the fields
                // handleAmount adjusts, and modifier and updatedatetime are the fields
                // setModifyInfo4Account writes.
                account = BusinessDataServiceHelper.loadSingle("ocdbd_rebateaccount", cols, fs.toArray());
                //2.3、无账户，则创建
                if(account == null){
                    // A new account draws its number from the code rule right away; a missing rule
                    // throws and aborts the whole posting.
                    account = newAccount(rebateBill,entry);
                    accountSaveList.add(account);
                } else {
                    //记录修改人和修改时间
                    setModifyInfo4Account(account);
                    accountUpdateList.add(account);
                }
                accounts.put(key, account);
            }
            //2.4、将账户转成批量更新
            accountList.add(account);
            //2.5、根据明细和账户生成账户明细
            detail = newAccountDetail(rebateBill, account, entry);
            detailList.add(detail);
        }
        //3、处理账户余额：余额和未使用金额
        handleAmount(detailList,accountList);
        //4、批量保存新增的返利账户、更新的返利账户、返利流水明细和返利单
        DynamicObject[] accountSaveArr = accountSaveList.toArray(new DynamicObject[accountSaveList.size()]);
        DynamicObject[] accountUpdateArr = accountUpdateList.toArray(new DynamicObject[accountUpdateList.size()]);
        DynamicObject[] detailArr = detailList.toArray(new DynamicObject[detailList.size()]);
        // The status and settlement type are set on the bill in memory and written by the last
        // save in saveRebate2RebateACTInfo.
        rebateBill.set("billstatus","E");
        rebateBill.set("settmenttype", "2");//转返利账户结清
        saveRebate2RebateACTInfo(rebateBill, accountSaveArr, accountUpdateArr, detailArr);
    }

    /**
     * 批量保存返利转账户相关信息
     * @param rebateBill
     * @param accountSaveArr
     * @param accountUpdateArr
     * @param detailArr
     */
    private void saveRebate2RebateACTInfo(DynamicObject rebateBill,DynamicObject[] accountSaveArr,DynamicObject[] accountUpdateArr,DynamicObject[] detailArr){
        // New accounts are saved before the details that reference them, then the updated
        // accounts, the details and finally the bill. Empty account arrays are skipped, but the
        // details and the bill are saved in every case.
        if(accountSaveArr.length > 0){
            SaveServiceHelper.save(accountSaveArr);
        }
        if(accountUpdateArr.length > 0){
            SaveServiceHelper.save(accountUpdateArr);
        }
        SaveServiceHelper.save(detailArr);
        SaveServiceHelper.save(new DynamicObject[]{rebateBill});
    }

    /**
     * 处理余额
     * @param detailList
     * @param accountList
     */
    private void handleAmount(List<DynamicObject> detailList ,List<DynamicObject> accountList){
        DynamicObject detail = null, account = null;
        BigDecimal balance = null,unUsedAmount = null;
        // Walks details and accounts by their shared index. A repeated account is the same object,
        // so its amounts add up: lines of 100 and -20 on an account with balance 50 leave a
        // balance of 130 and raise unusedamount by 80.
        for(int i = 0,len = detailList.size(); i < len; i++){
            account = accountList.get(i);
            detail = detailList.get(i);
            balance = account.getBigDecimal("balance");
            unUsedAmount = account.getBigDecimal("unusedamount");
            balance = balance.add(detail.getBigDecimal("rebateamount"));//加上流水金额
            unUsedAmount = unUsedAmount.add(detail.getBigDecimal("rebateamount"));//加上流水金额
            account.set("balance", balance);
            account.set("unusedamount", unUsedAmount);
        }
    }

    /**
     * 处理账户流水明细(新增)
     * @param rebateBill
     * @param account
     * @param entry
     * @return
     */
    private DynamicObject newAccountDetail(DynamicObject rebateBill, DynamicObject account, DynamicObject entry){
        DynamicObject detail = BusinessDataServiceHelper.newDynamicObject("ocdbd_account_detail");
        //设置账户
        detail.set("account", account);
        detail.set("currency", rebateBill.getDynamicObject("currency"));
        // The line amount is copied as is, positive or negative; handleAmount adds the same value
        // to the account.
        detail.set("rebateamount",entry.getBigDecimal("amount"));//正值或负值
        detail.set("sourcebillid",rebateBill.get("id").toString());// 来源单据ID,主键
        detail.set("sourcebillno",rebateBill.getString("billno"));// 来源单据No
        detail.set("sourcebilltype","1");// 来源单据类型 - 返利
        detail.set("amounttype","3");// 发生额类型 - 返利
        setCreateInfo4NewDetail(detail);
        return detail;
    }

    /**
     * 用于记录生产账户流水流水明细时，加工创建人、创建时间、编号
     * @param detail
     */
    private void setCreateInfo4NewDetail(DynamicObject detail){
        detail.set("creater",userId);
        detail.set("createdate",now);
        // The number is drawn last, once the other fields are set. createDetailNumber throws when
        // no code rule exists, which rolls back the whole operation.
        detail.set("number",createDetailNumber(detail));
    }

    /**
     * 新建返利账户
     * @param rebateBill
     * @param entry
     * @return
     */
    private DynamicObject newAccount(DynamicObject rebateBill, DynamicObject entry){
        DynamicObject account = BusinessDataServiceHelper.newDynamicObject("ocdbd_rebateaccount");
        account.set("owner",rebateBill.getDynamicObject("owner"));// 业务单元
        account.set("customer",rebateBill.getDynamicObject("customer"));// 客户
        account.set("accounttype",rebateBill.getDynamicObject("accounttype"));// 多粒度账户类型
        account.set("currency",rebateBill.getDynamicObject("currency"));// 多粒度币别
        // The line's fromdate and todate form the period that the lookup in afterDLock4RebateACT
        // matches on.
        account.set("fromdate",entry.getDate("fromdate"));// 多粒度，生效日期
        account.set("todate",entry.getDate("todate"));// 多粒度，失效日期
        setCreateInfo4NewAccount(account);
        return account;
    }

    /**
     * 新建账户时设置创建人、创建时间、编号
     * @param account
     */
    private void setCreateInfo4NewAccount(DynamicObject account){
        account.set("creater",userId);
        account.set("createdate",now);
        account.set("number",createAccountNumber(account));
    }

    /**
     * 记录账户修改人和修改时间
     * @param account
     */
    private void setModifyInfo4Account(DynamicObject account){
        // Only stamps the modifier and time; callers change the amounts themselves.
        account.set("modifier",userId);
        account.set("updatedatetime",now);
    }

    /**
     * 返利账户(即流水账户)过滤条件
     * @param rebateBill
     * @return
     */
    private QFilter getAccountFilter(DynamicObject rebateBill){
        QFilter fs = new QFilter("owner","=",rebateBill.getDynamicObject("owner").get("id"));
        fs.and("customer","=",rebateBill.getDynamicObject("customer").get("id"));
        // A bill without an account type filters on id 0L instead of dereferencing null.
        Object accountTypeId = 0L;
        DynamicObject accountType = rebateBill.getDynamicObject("accounttype");
        if(accountType != null){
            accountTypeId = accountType.get("id");
        }
        fs.and("accounttype","=",accountTypeId);
        fs.and("currency","=",rebateBill.getDynamicObject("currency").get("id"));
        return fs;
    }

    /**
     * Unlike getAdvanceDetailNO there is no fallback: an account cannot be created without a
     * configured code rule.
     */
    private String createAccountNumber(DynamicObject account){
        CodeRuleInfo codeRuleInfo = CodeRuleServiceHelper.getCodeRule(account.getDataEntityType().getName(), account, null);
        if (codeRuleInfo != null) {
            return CodeRuleServiceHelper.getNumber(codeRuleInfo, account);
        }
        throw new KDBizException(ResManager.loadKDString("请先配置【返利账户】编码规则", "RebateACTHandle_6", "occ-occpic-business", new Object[0]));
    }

    /**
     * 单据扣减返利,生成账户流水明细，不能存在正值
     * @param orderRebates
     */
    public void occupyDetail(List<OrderRebate> orderRebates) {
        String tranTag = RebateACTHandle.class.getName() + ".occupyDetail";
        List<DLock> locks = new ArrayList<>();//事务结束后才释放的分布式锁
        try (TXHandle h = TX.required(tranTag)) {
            try {
                doOccupyDetail(orderRebates,locks);
            } catch (Exception e) {
                h.markRollback();
                // Unlike the other entry points, only the cause's message is rethrown, with no
                // bill number or error code added.
                throw new KDBizException(e.getMessage());
            }
        } finally {
            unlockAll(locks);
        }
    }

    /**
     * 根据传入的订单判断每个账户对应的使用返利金额
     * @param orderRebates
     * @param locks 已获得的锁，事务结束后释放
     */
    private void doOccupyDetail(List<OrderRebate> orderRebates,List<DLock> locks) {
        // One lock is taken per owner/customer/account type/currency group, and the groups are
        // handled one after another; every lock is held until the transaction ends. A failure in
        // any group rolls back the whole transaction.
        Map<String,List<OrderRebate>> orderRebateMap = groupByDLockKey(orderRebates);
        for(Map.Entry<String,List<OrderRebate>> orderRebateList : orderRebateMap.entrySet()){
           // The groups come from a HashMap, so their locks are taken in hash order, not in input
           // order.
           doOccupyDetailAfterGroup(orderRebateList.getKey(),orderRebateList.getValue(),locks);
        }
    }

    /**
     * 经过分布式锁分组后的处理逻辑
     * @param key
     * @param orderRebates
     * @param locks 已获得的锁，事务结束后释放
     */
    private void doOccupyDetailAfterGroup(String key,List<OrderRebate> orderRebates,List<DLock> locks){
        // The key comes from groupByDLockKey in getDLockKey format, so it also blocks rebate
        // posting and detail reversals for the same account scope.
        DLock lock = DLock.createReentrant(key, getDLOCK_MSG());
        if(lock.tryLock(WAIT_TIME)){
            try {
                afterDLock4OccupyDetail(orderRebates);
            } catch(Exception e){
                // The underlying cause is replaced by a generic retry message. The lock is still
                // handed over in finally, so it is freed after rollback.
                throw new KDBizException(ResManager.loadKDString("订单扣减预占返利金额任务失败，建议稍后再试", "RebateACTHandle_7", "occ-occpic-business", new Object[0]));
            } finally {
                locks.add(lock);
            }
        } else {
            throw new KDBizException(String.format(ResManager.loadKDString("订单扣减预占返利金额任务等待超时【%1$s ms】，建议稍后再试", "RebateACTHandle_8", "occ-occpic-business", new Object[0]), WAIT_TIME));
        }
    }

    /**
     * 成功获取分布式锁之后的处理逻辑
     * @param orderRebates
     */
    private void afterDLock4OccupyDetail(List<OrderRebate> orderRebates){
        OrderRebate orderRebate = null;
        DynamicObject[] accounts = null;
        List<DynamicObject> details = null;
        int index = 0;
        // Accounts are loaded only for the first rebate of the group. Every later rebate in the
        // group has the same owner, customer, type and currency, so it keeps consuming the same
        // array.
        for(int i = 0,len = orderRebates.size(); i < len; i++){
            orderRebate = orderRebates.get(i);
            if(i == 0){
                accounts = loadAccount4OccupyDetail(orderRebate);
                // When the group has no account in effect today, the whole call is rejected, even
                // if the requested amount is zero.
                if(accounts == null || accounts.length == 0){
                   throw new KDBizException(ResManager.loadKDString("订单占用返利：没有可扣减的账户，请在单据编辑界面重新编辑使用返利，调整本次抵用金额后重试", "RebateACTHandle_9", "occ-occpic-business", new Object[0]));
                }
                details = new ArrayList<>(orderRebates.size());
            }
            // index holds the account where the previous rebate stopped, so each rebate resumes
            // there instead of rescanning drained accounts.
            index = createDetail4Occupy(accounts,orderRebate,details,index);
        }
        //更新返利账户：只更新已加工到的账户（索引0到index）
        DynamicObject[] accountToUpdate = new DynamicObject[index + 1];
        int i = 0;
        if(accounts != null && accounts.length > 0){
            for(DynamicObject account : accounts){
                if(i >= accountToUpdate.length){
                    break;
                }
                accountToUpdate[i] = account;
                setModifyInfo4Account(accountToUpdate[i]);
                i++;
            }
        }
        // Accounts are saved before the new details that point at them.
        SaveServiceHelper.save(accountToUpdate);
        if(details != null){
            SaveServiceHelper.save(details.toArray(new DynamicObject[details.size()]));
        }
    }

    /**
     * 处理返利账户扣减并生成对应的返利流水明细账户
     * @param accounts 账户对象
     * @param orderRebate 订单使用返利对象
     * @param details 返利流水明细对象
     * @param index   加工数组的起始索引
     * @return 返回账户加工到哪个索引结束
     */
    private int createDetail4Occupy(DynamicObject[] accounts,OrderRebate orderRebate,List<DynamicObject> details, int index){
        int len = accounts.length;
        BigDecimal unUsedAmount = null;
        BigDecimal orderUsedAmount = null;
        BigDecimal nextSubAmount = orderRebate.getUsedRebate();
        // Scans from index onward. With unused amounts 30 and 50 and a request of 60: account 0
        // drops to 0, gains orderusedamount 30 and a -30 detail, and 30 remains. Account 1 drops
        // to 20, gains 30 and a -30 detail, and 1 is returned, so the next rebate starts on
        // account 1. Accounts with zero or negative unused amounts are skipped.
        for(int i = index; i < len; i++){
            unUsedAmount = accounts[i].getBigDecimal("unusedamount");
            if(unUsedAmount.compareTo(BigDecimal.ZERO) > 0){
                // A request that is already zero stops at the first account with funds and records
                // nothing.
                if(nextSubAmount.compareTo(BigDecimal.ZERO) == 0){
                    return i;
                }
                orderUsedAmount = accounts[i].getBigDecimal("orderusedamount");
                if(unUsedAmount.compareTo(nextSubAmount) >= 0) {//未使用金额足够
                    BigDecimal balance = unUsedAmount.subtract(nextSubAmount);//抵用后的未使用金额
                    accounts[i].set("unusedamount", balance);
                    accounts[i].set("orderusedamount",orderUsedAmount.add(nextSubAmount));//已作为订单使用
                    details.add(newDetail4Occupy(nextSubAmount,orderRebate,accounts[i]));
                    if(balance.compareTo(BigDecimal.ZERO) >= 0){//后面可用账户不需要去加工
                        return i;
                    } else {//已经不适合再加工下一个账户
                        return i + 1;
                    }
                } else {//当前账户未使用金额不足
                    // When even the last account cannot cover the rest, the loop ends and the
                    // exception below is thrown. Accounts already drained in memory are never
                    // saved, because the exception propagates.
                    if(i == len - 1){//最后一个了，但是未使用金额扣减后还不足
                        break;
                    }
                    //扣减完一次后下一个账户可以用的金额是减过抵用部分的额度
                    accounts[i].set("unusedamount", BigDecimal.ZERO);
                    accounts[i].set("orderusedamount",orderUsedAmount.add(unUsedAmount));//已作为订单使用
                    details.add(newDetail4Occupy(unUsedAmount,orderRebate,accounts[i]));
                    nextSubAmount = nextSubAmount.subtract(unUsedAmount);
                }
            }
        }
        // Reached when the accounts from index onward run out before the request is met.
        throw new KDBizException(ResManager.loadKDString("订单占用返利余额失败：账户待返金额不足了，请尝试单条数据操作或者打开单据重新编辑使用返利，调整本次抵用金额后重试", "RebateACTHandle_10", "occ-occpic-business", new Object[0]));
    }

    /**
     * 包装订单占用返利流水明细
     * @param amount 记录当前流水账户给该订单的占用金额
     * @param orderRebate
     * @param account
     * @return
     */
    private DynamicObject newDetail4Occupy(BigDecimal amount,OrderRebate orderRebate,DynamicObject account){
        DynamicObject detail = BusinessDataServiceHelper.newDynamicObject("ocdbd_account_detail");
        detail.set("account", account);
        detail.set("currency", orderRebate.getCurrencyId());
        // Stored negative, so occupying 30 becomes -30. The reversal paths rely on this sign when
        // they sum rebateamount per account.
        detail.set("rebateamount",amount.negate());
        detail.set("sourcebillid",orderRebate.getSourceBillId());// 来源单据ID,主键
        detail.set("sourcebillno",orderRebate.getSourceBillNo());// 来源单据No
        detail.set("sourcebilltype","2");// 来源单据类型 - 订单占用
        detail.set("amounttype","2");// 发生额类型 - 订单占用
        setCreateInfo4NewDetail(detail);
        return detail;
    }

    /**
     * 第一次遍历订单使用返利的时候加载账户，并按照失效日期正序排序，方便后续取数据
     * @param orderRebate
     * @return
     */
    private DynamicObject[] loadAccount4OccupyDetail(OrderRebate orderRebate) {
        // unusedamount and orderusedamount are the fields createDetail4Occupy changes; modifier
        // and updatedatetime are stamped before the save.
        String cols = F7Utils.getSelectCols(new String[]{"id","orderusedamount","unusedamount","modifier","updatedatetime"});
        QFilter fs = new QFilter("owner","=",orderRebate.getOwnerId());
        fs.and("customer","=",orderRebate.getCustomerId());
        fs.and("accounttype","=",orderRebate.getAccountTypeId());
        fs.and("currency","=",orderRebate.getCurrencyId());
        Date nowDate = DateUtil.getNowDate();// 使用当前日期来判断
        fs.and("fromdate","<=",nowDate);// 生效日期小于等于当前日期
        fs.and("todate",">=",nowDate);// 失效日期大于等于当前日期
        // Only accounts whose period contains today are returned, earliest todate first, so the
        // funds nearest to expiry are used first.
        return BusinessDataServiceHelper.load("ocdbd_rebateaccount", cols, fs.toArray(),"todate ASC");//按失效时间先去遍历
    }


    /**
     * 将订单对象根据分布式锁的key分组
     * @param orderRebates
     * @return
     */
    private Map<String,List<OrderRebate>> groupByDLockKey(List<OrderRebate> orderRebates){
        // Rebates with equal owner, customer, type and currency ids produce the same key and end
        // up in one list, in input order.
        Map<String, List<OrderRebate>> infoMap = new HashMap<>();
        String key = null;
        List<OrderRebate> tempList = null;
        for(OrderRebate orderRebate : orderRebates){
            key = getDLockKey(orderRebate.getOwnerId(),orderRebate.getCustomerId(),orderRebate.getAccountTypeId(),orderRebate.getCurrencyId());
            tempList = infoMap.get(key);
            if(tempList == null){
                tempList = new ArrayList<>();
                infoMap.put(key,tempList);
            }
            tempList.add(orderRebate);
        }
        return infoMap;
    }
    /**
     * 预占转支付：删除预占流水明细并生成支付流水明细
     * @param sourceBillIds 业务单据Id
     */
    public void occupy2PayDetail(List<String> sourceBillIds) {
        // Each of these three entry points only picks the op type, which decides which account
        // columns move in reCalAmount.
        handelDetails(sourceBillIds, DetailOP.OCCUPY_2PAY);
    }

    /**
     * 根据单据删除订单占用明细并归还账户金额
     * @param sourceBillIds 订单id
     */
    public void delOccupyDetailBySourceBillIds(List<String> sourceBillIds) {
        handelDetails(sourceBillIds, DetailOP.DEL_OCCUPY);
    }
    /**
     * 根据单据删除支付流水明细并归还账户金额
     * @param sourceBillIds 业务单据Id
     */
    public void delPayDetailBySourceBillIds(List<String> sourceBillIds){
        handelDetails(sourceBillIds, DetailOP.DEL_PAY);
    }

    /**
     * 在事务中处理流水明细
     * @param idList
     * @param type
     */
    private void handelDetails(List<String> idList,DetailOP type){
        // The tag includes the op name, so each kind of reversal has its own transaction tag.
        // Failures are rethrown with error code DRM-USE-REBATE and the cause attached.
        String tranTag = RebateACTHandle.class.getName() + ".handelDetails." + type.name();
        List<DLock> locks = new ArrayList<>();//事务结束后才释放的分布式锁
        try (TXHandle h = TX.required(tranTag)) {
            try {
                doHandleDetail(idList,type,locks);
            } catch (Exception e) {
                h.markRollback();
                throw new KDBizException(e, new ErrorCode("DRM-USE-REBATE", ResManager.loadKDString("返利流水反向处理异常", "RebateACTHandle_11", "occ-occpic-business", new Object[0])), new Object[0]);
            }
        } finally {
            unlockAll(locks);
        }
    }
    /**
     * @param idList 来源单据ID集合
     * @param opType 执行类型：删除订单占用、删除支付、预占转支付
     * @param locks 已获得的锁，事务结束后释放
     */
    private void doHandleDetail(List<String> idList,DetailOP opType,List<DLock> locks) {
        // Returns early when the query yields no DataSet object; an empty DataSet instead runs
        // through with empty maps and changes nothing.
        DataSet datas = queryDetailDataSet(idList,opType);
        if (datas == null) {
            return;
        }
        Map<Object,BigDecimal> accountAmountMap = new HashMap<>();//key = 账号ID，value = 账户流水金额合计
        Map<String,List<Object>> dLockAccountsMap = new HashMap<>();//key = 计算对应的DLockKey相同，value = 账户Ids
        List<Object> details4Del = new ArrayList<>(16);//要删除明细
        List<Object> newDetails = null;
        Row row = null;//用于循环行
        //将同一个账户的扣减额度算好
        try {
            while (datas.hasNext()) {
                row = datas.next();
                // Every detail row that matches the source ids is queued for deletion, whatever
                // its amount type.
                details4Del.add(row.get("id"));
                //如果是向支付转化，就需要将一些参数复制给支付流水
                if (DetailOP.OCCUPY_2PAY == opType) {
                    if(newDetails == null){
                        newDetails = new ArrayList<>();
                    }
                    // One pay detail is built for each matched row, and only for the occupy-to-pay
                    // operation.
                    newDetails.add(newPayDetailByRow(row));
                }
                //将金额按照账户汇总
                sumAmountByRow(accountAmountMap, row);
                //将账户运行的分布式锁的Key相同的账户Ids按照同一个key放一起
                groupByDlockKey(dLockAccountsMap, row);
            }
        } finally {
            datas.close();
        }
        //实际处理账户
        handleAccount4Details(accountAmountMap,dLockAccountsMap,opType,locks);
        //处理完账户再删除单据上的流水明细
        if (details4Del.size() > 0) {
            DeleteServiceHelper.delete(BusinessDataServiceHelper.newDynamicObject("ocdbd_account_detail").getDataEntityType(), details4Del.toArray());
        }
        //记录返利向支付的流水
        if (DetailOP.OCCUPY_2PAY == opType && newDetails != null && newDetails.size() > 0) {
            SaveServiceHelper.save(newDetails.toArray(new DynamicObject[newDetails.size()]));
        }
    }
    /**
     * 计算对应的DLockKey相同的账户Ids放在一起
     * @param dLockAccountsMap
     * @param row
     */
    protected void  groupByDlockKey(Map<String,List<Object>> dLockAccountsMap,Row row){
        // Rows are grouped by lock scope so that each scope's accounts are loaded and saved under
        // one lock. An account id is added once per detail row, and the in filter loads each
        // account only once.
        String lockKey =  getDLockKey(row.get("account.owner.id"),row.get("account.customer.id"),row.get("account.accounttype.id"),row.get("account.currency.id"));
        List<Object> theSameDLockAccountIds = dLockAccountsMap.get(lockKey);
        if (theSameDLockAccountIds == null) {
            theSameDLockAccountIds = new ArrayList<>();
            dLockAccountsMap.put(lockKey, theSameDLockAccountIds);
        }
        theSameDLockAccountIds.add(row.get("account.id"));
    }

    /**
     * 返利向支付的流水
     * @param row
     * @return
     */
    private DynamicObject newPayDetailByRow(Row row){
        DynamicObject detail = BusinessDataServiceHelper.newDynamicObject("ocdbd_account_detail");
        detail.set("account",row.get("account.id"));
        detail.set("currency",row.get("account.currency.id"));
        // Keeps the occupied row's signed amount, such as -30, so the pay detail mirrors the
        // occupation it replaces.
        detail.set("rebateamount",row.get("rebateamount"));

        detail.set("sourcebillid",row.get("sourcebillid"));// 来源单据ID,主键
        detail.set("sourcebillno",row.get("sourcebillno"));// 来源单据No
        detail.set("sourcebilltype","2");//来源单据类型 - 订单
        detail.set("amounttype","1");//发生额类型 - 使用

        setCreateInfo4NewDetail(detail);
        return detail;
    }

    /**
     * 计算账户在当前已执行流水明细中的总变更金额
     * @param accountAmountMap
     * @param row
     */
    private void sumAmountByRow(Map<Object,BigDecimal> accountAmountMap,Row row){
        Object accountId = row.get("account.id");
        BigDecimal accountSumAmount = accountAmountMap.get(accountId);
        // Builds a signed sum per account over all matched details: details of -30 and -20 on one
        // account give -50.
        BigDecimal detailAmount = row.getBigDecimal("rebateamount");
        if(accountSumAmount == null){
            accountAmountMap.put(accountId,detailAmount);
        } else {
            accountAmountMap.put(accountId,accountSumAmount.add(detailAmount));
        }
    }

    /**
     * 获取执行的流水明细结果集
     * @param idList  来源单据ID集合
     * @param opType  执行类型：删除订单占用、删除支付、预占转支付
     * @return
     */
    protected DataSet queryDetailDataSet(List<String> idList,DetailOP opType){
        // Matches on source bill id only, so details of any type from those bills are returned.
        QFilter fs = new QFilter("sourcebillid", "in", idList);
        List<String> colList = new ArrayList<>();
        colList.add("id");//用于删除
        colList.add("account.id");//用于加工同一个账户的扣减
        //用于计算对应的DLockKey相同，即相同的账户范围
        colList.add("account.owner.id");
        colList.add("account.customer.id");
        colList.add("account.currency.id");
        colList.add("account.accounttype.id");
        //用于计算账户在当前已执行的流水明细中的总变更金额
        colList.add("rebateamount");
        // The source bill columns are selected only when pay details are built from the rows.
        if (DetailOP.OCCUPY_2PAY == opType) {
            colList.add("sourcebillid");
            colList.add("sourcebillno");
        }
        String cols = F7Utils.getSelectCols(colList);
        return QueryServiceHelper.queryDataSet(RebateACTHandle.class.getName(), "ocdbd_account_detail", cols, fs.toArray(), null);
    }

    /**
     * 处理账户扣减
     * @param rebateAmounts  key = 账号ID，value = 账户流水金额合计
     * @param accountDlockKeys key = 计算对应的DLockKey相同，value = 账户Ids
     * @param opType
     * @param locks 已获得的锁，事务结束后释放
     */
    private void handleAccount4Details(Map<Object,BigDecimal> rebateAmounts,Map<String,List<Object>> accountDlockKeys ,DetailOP opType,List<DLock> locks){
        // Each lock scope is handled in turn, and every acquired lock stays held until the
        // transaction ends.
        for(Map.Entry<String,List<Object>> accountDlockKey : accountDlockKeys.entrySet()){
            batchHandleAmount(accountDlockKey.getKey(),accountDlockKey.getValue(),rebateAmounts,opType,locks);
        }
    }

    /**
     * 批量处理同一个业务单元、客户等的扣减
     * @param lockKey  分布式锁对应的Key
     * @param accountIds 当前锁对应的账户id
     * @param rebateAmounts  key = 账号ID，value = 账户流水金额合计
     * @param opType  执行类型：删除订单占用、删除支付、预占转支付
     * @param locks 已获得的锁，事务结束后释放
     */
    private void batchHandleAmount(String lockKey,List<Object> accountIds ,Map<Object,BigDecimal> rebateAmounts,DetailOP opType,List<DLock> locks) {
        // Follows the same pattern as doOccupyDetailAfterGroup: the lock is handed over even on
        // failure, and a timeout throws without adding it.
        DLock lock = DLock.createReentrant(lockKey, getDLOCK_MSG());
        if(lock.tryLock(WAIT_TIME)){
            try {
                afterDLock4batchHandleAmount(accountIds,rebateAmounts,opType);
            } catch(Exception e){
                throw new KDBizException(ResManager.loadKDString("订单处理返利金额任务失败，建议稍后再试", "RebateACTHandle_12", "occ-occpic-business", new Object[0]));
            } finally {
                locks.add(lock);
            }
        } else {
            throw new KDBizException(String.format(ResManager.loadKDString("订单处理返利金额任务等待超时【%1$s ms】，建议稍后再试", "RebateACTHandle_13", "occ-occpic-business", new Object[0]), WAIT_TIME));
        }
    }

    /**
     * 成功获取分布式锁后的处理金额逻辑：对相应账号的金额做扣减处理
     * @param accountIds
     * @param rebateAmounts
     * @param opType
     */
    private void afterDLock4batchHandleAmount(List<Object> accountIds ,Map<Object,BigDecimal> rebateAmounts,DetailOP opType){
        String cols = F7Utils.getSelectCols(new String[]{"id","usedamount","orderusedamount","unusedamount","modifier","updatedatetime"});
        QFilter fs = new QFilter("id","in",accountIds);
        DynamicObject[] accounts = BusinessDataServiceHelper.load("ocdbd_rebateaccount", cols, fs.toArray());
        // Returns early without saving when the load gives no array.
        if(accounts == null){
            return;
        }
        //根据OP处理账户扣减
        switch (opType) {
            case DEL_OCCUPY:
                //归还订单占用
                delOccupyDetails(rebateAmounts, accounts);
                break;
            case DEL_PAY:
                //删除支付
                delPayDetails(rebateAmounts, accounts);
                break;
            case OCCUPY_2PAY:
                //返利预占转支付
                occupy2Pay(rebateAmounts, accounts);
                break;
            default:
            	throw new KDBizException(String.format(ResManager.loadKDString("RebateACTHandle.batchUnDoAmount:DetailOP【%1$s】 非法类型", "RebateACTHandle_14", "occ-occpic-business", new Object[0]), opType.name()));
        }
        // All loaded accounts in this lock scope are saved once, after the op has adjusted them.
        SaveServiceHelper.save(accounts);
    }

    // ---------- 归还订单占用 ---------
    /**
     * 删除订单占用明细
     * @param rebateAmounts
     * @param accounts
     */
    private void delOccupyDetails(Map<Object,BigDecimal> rebateAmounts, DynamicObject[] accounts){
        // A summed amount of -30 from occupation details lowers orderusedamount by 30 and raises
        // unusedamount by 30.
        reCalAmount("orderusedamount", "unusedamount", rebateAmounts, accounts);
    }
    // ---------- 删除支付 ---------
    /**
     * 支付金额重新计算
     * @param rebateAmounts
     * @param accounts
     */
    private void delPayDetails(Map<Object,BigDecimal> rebateAmounts, DynamicObject[] accounts){
        // A summed -30 lowers usedamount by 30 and returns 30 to unusedamount.
        reCalAmount("usedamount", "unusedamount", rebateAmounts, accounts);
    }

    // ---------- 返利预占转支付 ---------
    /**
     * 返利向支付转化处理逻辑
     * @param rebateAmounts
     * @param accounts
     */
    private void occupy2Pay(Map<Object,BigDecimal> rebateAmounts, DynamicObject[] accounts){
        // A summed -30 moves 30 from orderusedamount into usedamount and leaves unusedamount
        // unchanged.
        reCalAmount("orderusedamount", "usedamount", rebateAmounts, accounts);
    }

    /**
     * 一个账户字段加上金额，另一个账户字段减去金额
     * @param addAmountCol   加法对应的账户字段 ，比如 订单占用
     * @param subAmountCol   减法对应的账户字段 ，比如 未使用金额
     * @param rebateAmounts
     * @param accounts
     */
    private void reCalAmount(String addAmountCol,String subAmountCol,Map<Object,BigDecimal> rebateAmounts,DynamicObject[] accounts){
        Object accountId = null;
        BigDecimal amount = null;
        for(DynamicObject account : accounts){
            accountId = account.get("id");
            amount = rebateAmounts.get(accountId);
            // amount is this account's signed sum from sumAmountByRow. The details are stored
            // negative, so adding lowers addAmountCol and subtracting raises subAmountCol by the
            // same magnitude.
            account.set(addAmountCol,account.getBigDecimal(addAmountCol).add(amount));
            account.set(subAmountCol,account.getBigDecimal(subAmountCol).subtract(amount));
            setModifyInfo4Account(account);
        }
    }

    /**
     * 用于记录生产账户流水流水明细时，加工编号
     * @param detail
     */
    private String createDetailNumber(DynamicObject detail){
        // Throws when the flow-detail entity has no code rule. Every detail built through
        // setCreateInfo4NewDetail depends on this.
        CodeRuleInfo codeRuleInfo = CodeRuleServiceHelper.getCodeRule(detail.getDataEntityType().getName(), detail, null);
        if (codeRuleInfo != null) {
            return CodeRuleServiceHelper.getNumber(codeRuleInfo, detail);
        }
        throw new KDBizException(ResManager.loadKDString("请先配置【返利账户流水】编码规则", "RebateACTHandle_15", "occ-occpic-business", new Object[0]));
    }

    /**
     * Selects the pair of account columns that reCalAmount moves, and is also part of the
     * transaction tag.
     */
    private enum DetailOP {
        DEL_OCCUPY, DEL_PAY, OCCUPY_2PAY
    }

    /**
     * 获取账户余额，可随意指定某一些列进行group by
     *
     * @param fs
     * @param groupByColName ['col1','col2'...]
     * @param sumColNames    ['colA','colB']
     * @return 返回数据格式
     *         map = {分组列值拼接 = {汇总列 = 金额}}
     */
    public static Map<String, Map<String, BigDecimal>> getAccountBalance(QFilter fs, String[] groupByColName, String[] sumColNames) {
        // Queries the rebate account entity for the sum and group columns, groups by the group
        // columns and sums each sum column. It then copies the rows into nested maps keyed by the
        // joined group values.
        Map<String, Map<String, BigDecimal>> groupSumMap = new HashMap<>();
        Map<String, BigDecimal> sumMap = null;
        String cols = F7Utils.getSelectCols(sumColNames);
        cols += "," + F7Utils.getSelectCols(groupByColName);
        DataSet datas = null;
        try {
            datas = QueryServiceHelper.queryDataSet(RebateACTHandle.class.getName(), "ocdbd_rebateaccount", cols, fs.toArray(), null);
            // Each sum call adds one aggregated column to the grouping.
            GroupbyDataSet grouped = datas.groupBy(groupByColName);
            for (String sumColName : sumColNames) {
                grouped = grouped.sum(sumColName);
            }
            Row t;
            BigDecimal tempSumAmount;
            BigDecimal tempAmount;
            // datas now points at the grouped result, so the finally closes that DataSet.
            datas = grouped.finish();
            String groupkey;
            while (datas.hasNext()) {
                t = datas.next();
                // The group key joins the values with no separator: owner 1 and type 2 give "12".
                groupkey = getGroupKey(t, groupByColName);
                sumMap = groupSumMap.get(groupkey);
                if (sumMap == null) {
                    sumMap = initSumMap(sumColNames);
                    groupSumMap.put(groupkey, sumMap);
                }
                for (String sumColName : sumColNames) {
                    tempAmount = t.getBigDecimal(sumColName);
                    tempSumAmount = sumMap.get(sumColName);
                    // Each column total starts at zero from initSumMap, and the grouped sum is
                    // added to it.
                    sumMap.put(sumColName, tempSumAmount.add(tempAmount));
                }
            }
        } catch (Exception e) {
            // Any failure, including one raised during grouping, is rethrown as a business
            // exception with the cause's message.
            throw new KDBizException(String.format(ResManager.loadKDString("RebateService 获取返利余额失败:%1$s", "RebateACTHandle_16", "occ-occpic-business", new Object[0]),
                    e.getMessage()));
        } finally {
            if (datas != null) {
                datas.close();
            }
        }
        return groupSumMap;
    }

    /**
     * Gives a new group a zero for every requested column, so the adding loop never meets null.
     */
    private static Map<String, BigDecimal> initSumMap(String[] sumColNames) {
        Map<String, BigDecimal> sumMap = new HashMap<>(sumColNames.length);
        for (String sumColName : sumColNames) {
            sumMap.put(sumColName, BigDecimal.ZERO);
        }
        return sumMap;
    }

    /**
     * Uses each value's string form, in the order the group columns were given.
     */
    private static String getGroupKey(Row t, String[] groupByColName) {
        StringBuilder sb = new StringBuilder();
        for (String col : groupByColName) {
            sb.append(t.get(col));
        }
        return sb.toString();
    }


    /**
     * 获取业务单元和客户下当前有效返利账户的汇总金额
     * @return
     */
    public static Map<String, BigDecimal> getAccountAmounts(Object ownerId,Object customerId,String[] sumColNames) {
        // Filters to accounts whose period contains today for this owner and customer, across all
        // account types and currencies, and groups by owner only.
        Date date = DateUtil.getNowDate();
        QFilter fs = new QFilter("fromdate", "<=", date);
        fs.and("todate", ">=", date);
        fs.and("owner", "=", ownerId);
        fs.and("customer", "=", customerId);
        Map<String, Map<String, BigDecimal>> groupAccounts = getAccountBalance(fs, new String[]{"owner"}, sumColNames);
        //key为业务单元id
        Map<String, BigDecimal> amounts = groupAccounts.get(ownerId.toString());
        if(amounts == null){
            amounts = new HashMap<>(sumColNames.length);
            for(String col : sumColNames){
                amounts.put(col,BigDecimal.ZERO);
            }
        }
        return amounts;
    }

    /**
     * 获取客户在当前业务单元的可用返利
     * @param ownerId
     * @param customerId
     * @return
     */
    public static Map<String, BigDecimal> getAccountBalance4MyAccount(Object ownerId,Object customerId) {
        // Returns the unused, balance and order-used totals over all of the customer's current
        // accounts under this owner.
        return getAccountAmounts(ownerId,customerId,new String[]{"unusedamount","balance","orderusedamount"});
    }

    /**
     * 获取客户在当前业务单元的可用返利，根据不同的账户类型汇总
     * @param ownerId
     * @param customerId
     * @param currencyId
     * @return
     */
    public static Map<String, BigDecimal> getAllAccountBalance4Order(Object ownerId,Object customerId,Object currencyId) {
        // Uses the same current-period filter narrowed by currency, grouped by account type.
        Date date = DateUtil.getNowDate();
        QFilter fs = new QFilter("fromdate", "<=", date);
        fs.and("todate", ">=", date);
        fs.and("owner", "=", ownerId);
        fs.and("customer", "=", customerId);
        fs.and("currency", "=", currencyId);
        Map<String, Map<String, BigDecimal>> amounts = getAccountBalance(fs, new String[]{"accounttype"}, new String[]{"unusedamount"});
        //key为账户类型id
        Map<String, BigDecimal> balanceMap = new HashMap<>(amounts.size());
        for(Map.Entry<String, Map<String, BigDecimal>> amountMap : amounts.entrySet()){
            // The result maps each account type id, as a string, to its summed unused amount.
            // Types without current accounts are absent, not zero.
            balanceMap.put(amountMap.getKey(),amountMap.getValue().get("unusedamount"));
        }
        return balanceMap;
    }
}
