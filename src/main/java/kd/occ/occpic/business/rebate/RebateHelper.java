/*
 * Provides static rebate helpers in three groups. The first looks up rebate accounts and rejects a
 * balance adjustment when another submitted adjustment already covers the same account. The second
 * is a one-time data upgrade that rewrites KPI, policy, target, prebudget and statement rows with
 * raw SQL on the "drp" route. The third splits a target's start and end dates into ordered
 * settlement periods and picks which of them to push. The upgrade must run stage 1 before stage 2,
 * because stage 2 matches on values that stage 1 writes. The period code shares one
 * caller-supplied cache map, keyed by period code and dates.
 */
package kd.occ.occpic.business.rebate;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.occpic.common.pojo.SettlePeriod;

public class RebateHelper {

	/**
	 * A single static instance, and getAccountBalance4Order hands all its work to it.
	 */
	private static final RebateProcessor processor = new RebateProcessor();

	/**
	 * Calculation-type codes for calDateForSettlePeriod: 1 gives the first day of the period
	 * containing the date, 2 its last day, 3 shifts the date by an offset in periods, and 4 gives
	 * the last day of the period before it.
	 */
	private static final int SETTLEPERIOD_CALTYPE_FIRSTDAY = 1;
	private static final int SETTLEPERIOD_CALTYPE_LASTDAY = 2;
	private static final int SETTLEPERIOD_CALTYPE_ADDDAY = 3;
	private static final int SETTLEPERIOD_CALTYPE_LASTPERIODENDDAY = 4;

	/**
	 * Period codes read from a target's "settleperiod" field. The letters are not in size order
	 * (quarter is "E"). Code "D" yields a single period covering the whole date range.
	 */
	private static final String SETTLEPERIOD_BY_YEAR = "A";
	private static final String SETTLEPERIOD_BY_QUARTER = "E";
	private static final String SETTLEPERIOD_BY_MONTH = "B";
	private static final String SETTLEPERIOD_BY_WEEK = "C";
	private static final String SETTLEPERIOD_WHOLE_LIFE = "D";

	/**
	 * Pattern used for cache keys, for "start#end" range strings and for parsing custom ranges
	 * back into dates, so all three must stay in this format.
	 */
	private static final String DATEFORMAT_PATTERN_YYYYMMDD = "yyyyMMdd";

	/**
	 * Passes the four ids through unchanged and returns whatever the processor computes.
	 */
	public static BigDecimal getAccountBalance4Order(long ownerId, long customerId, long accountTypeId,
			long currencyId) {
		return processor.getAccountBalance4Order(ownerId, customerId, accountTypeId, currencyId);
	}

	/**
	 * 查询激励账户
	 * 
	 * @param orgId        组织
	 * @param customerId   客户
	 * @param channelId    渠道
	 * @param accountTypeId 账户类型
	 * @param currencyId   币别
	 * @return 激励账户，不存在时为null
	 */
	public static DynamicObject getRebateAccount(long orgId, long customerId, long channelId, long accountTypeId,
			long currencyId) {
		// Each of the five ids must match exactly. A channel id of 0 matches only accounts stored
		// with channel 0; it is not a wildcard.
		QFilter filter = new QFilter("org", "=", orgId);
		filter.and(new QFilter("customer", "=", customerId));
		filter.and(new QFilter("channel", "=", channelId));
		filter.and(new QFilter("accounttype", "=", accountTypeId));
		filter.and(new QFilter("setcurrency", "=", currencyId));
		return ORM.create().queryOne("ocdbd_rebateaccount", filter.toArray());
	}

	/**
	 * 检查激励账户是否已存在于其他提交状态的调整单中，存在则抛出异常
	 * 
	 * @param pkValue    当前调整单id
	 * @param orgId      组织
	 * @param customerId 客户
	 * @param accountTypeId 账户类型
	 * @param currencyId 币别
	 * @param channelId  渠道
	 */
	public static void checkAdjustAccountExist(long pkValue, long orgId, long customerId, long accountTypeId,
			long currencyId, long channelId) {
		// The entry-level conditions match against rows of the adjustment bill's "entryentity"
		// collection, while org and status are checked on the bill header.
		QFilter filter = new QFilter("org", "=", orgId);
		filter.and(new QFilter("entryentity.customer", "=", customerId));
		filter.and(new QFilter("entryentity.channel", "=", channelId));
		filter.and(new QFilter("entryentity.accounttype", "=", accountTypeId));
		filter.and(new QFilter("entryentity.currency", "=", currencyId));
		// Only bills in status "B" count, so saved-but-unsubmitted or other-status adjustments for
		// the same account do not block this one.
		filter.and(new QFilter("billstatus", "=", "B"));
		// Excludes the bill being checked, so resubmitting or re-validating the same bill does not
		// find itself.
		filter.and(new QFilter("id", "!=", pkValue));
		// queryOne loads at most one conflicting bill; finding any single one is enough to reject.
		DynamicObject adjustBill = ORM.create().queryOne("occba_balanceadjust", filter.toArray());
		if (adjustBill != null) {
			DynamicObjectCollection adjustAccounts = adjustBill.getDynamicObjectCollection("entryentity");
			// The customer, channel, type and currency names in the message are read from the
			// first entry row loaded with the bill.
			DynamicObject adjustInfo = adjustAccounts.get(0);
			String errorMsg = String.format(
					ResManager.loadKDString(
							"组织为【%1$s】，客户为【%2$s】，渠道为【%3$s】，账户类型为【%4$s】，币别为【%5$s】的激励账户已存在于提交状态的调整单中，不允许重复调整。",
							"RebateHelper_0", "occ-occpic-business", new Object[0]),
					adjustBill.getString("org.name"), adjustInfo.getString("customer.name"),
					adjustInfo.getString("channel.name"), adjustInfo.getString("accounttype.name"),
					adjustInfo.getString("currency.name"));
			// The business exception aborts the caller's operation with the localized message;
			// nothing is written here.
			throw new KDBizException(errorMsg);
		}
	}
	
	/**
	 * 激励升级接口
	 */
	public static final void rebateUpgrade() {
		// Stage 1 fills zero class ids with a fixed class id and converts target calculation codes
		// 'A'/'B' to 'totalamount'/'totalqty'. Stage 2's mappings match on exactly those values,
		// so swapping the two calls would leave rows unmapped.
		rebateUpgrade1();
		
		rebateUpgrade2();
	}
	
	/**
	 * KPI rows are upgraded first because updatePolicy1 and updateTarget1 copy scope type, class,
	 * ladder type, calculation type and bill type from the KPI table into policies and targets.
	 * The copies therefore carry the already-converted KPI values.
	 */
	private static void rebateUpgrade1() {
		// 激励指标
		updateKPI1();
		// 激励政策
		updatePolicy1();
		// 激励任务
		updateTarget1();
		
		// 激励预算
		updateRebatePrebudget1();

		// 激励结算
		updateRebateStatement1();
	}
	
	/**
	 * Each step here is guarded by its own check for rows whose new id column is still 0, and
	 * every update writes fixed values. Running the stage again while any row is still 0 just
	 * repeats the same writes.
	 */
	private static void rebateUpgrade2() {
		// 激励指标
		updateKPI2();
		// 激励政策
		updatePolicy2();
		// 激励任务
		updateTarget2();
		// 激励预算
		updateRebatePrebudget2();
	}

	/**
	 * Normalizes legacy KPI rows in place: it sets a default scope type, fills the class id and
	 * converts the A/B calculation codes to text codes.
	 */
	private static void updateKPI1() {
		// Runs only while some KPI row still has class id 0. Once the class update below fills
		// them, later calls skip all four updates, including the scope and code conversions.
		if (!exsit("SELECT FID FROM T_OCDBD_KPI WHERE FREBATECLASSID = 0 ")) return;
		
		// 统计范围
		execute("UPDATE T_OCDBD_KPI SET FCALSCOPETYPE = 'A' WHERE FCALSCOPETYPE = ' '");
		// 激励种类
		execute("UPDATE T_OCDBD_KPI SET FREBATECLASSID = 1560989956279842816 WHERE FREBATECLASSID = 0");
		// 结算型指标的指标性质
		execute("UPDATE T_OCDBD_KPI SET FTARGETCALTYPE = 'totalamount' WHERE FTARGETCALTYPE = 'A'");
		// After these two statements the only calculation-type values the later ladder mappings
		// look for are 'totalamount' and 'totalqty'. Rows still holding other values keep their
		// old ladder id.
		execute("UPDATE T_OCDBD_KPI SET FTARGETCALTYPE = 'totalqty' WHERE FTARGETCALTYPE = 'B'");

	}

	/**
	 * Upgrades policies whose FBIZORGID is still 0. It copies organisation ids from the signing
	 * contract party and classification fields from the KPI, creates limit entry rows, fills
	 * baseline values on customer entries, and collapses item-class levels into one item-class id.
	 */
	private static void updatePolicy1() {
		// 数据范围
		// 新：业务执行组织 + 记账组织 + 指标（统计范围、激励种类、阶梯类型、结算型指标的指标性质、关联账单类型）

		// FBIZORGID 业务执行组织
		// FBALANCEORGID 记账组织
		// FCALSCOPETYPE 统计范围
		// FREBATECLASSID 激励种类
		// FLADDERTYPEID 阶梯类型id
		// FTARGETCALTYPE	结算型指标的指标性质
		// FCALBILLTYPEID 关联账单类型

		Map<Long, Map<String, Object>> policyMap = queryPolicyForUpgrade();
		// With no pending policies there is nothing to do. Returning here also keeps the later
		// lookups from running with empty id sets.
		if (CollectionUtils.isEmpty(policyMap)) return;
		
		// The rows hold primitive longs read with getLong, so the cast never meets null. Ids of 0
		// mean "not set" and are filtered out rather than queried.
		Set<Long> contPartyIdSet = policyMap.values().stream().map(r -> (Long) r.get("fsignpartyid")).filter(r -> r > 0L).collect(Collectors.toSet());
		// Both lookup maps are keyed by id, and ids absent from the database simply have no entry,
		// which the null checks below rely on.
		Map<Long, Map<String, Object>> contPartyMap = queryContParties(contPartyIdSet);
		Set<Long> kpiIdSet = policyMap.values().stream().map(r -> (Long) r.get("fkpiid")).filter(r -> r > 0L).collect(Collectors.toSet());
		Map<Long, Map<String, Object>> kpiMap = queryKpi(kpiIdSet);
		
		// Three header-update shapes are kept apart because each list feeds a statement with a
		// different placeholder count.
		List<Object[]> policyPL1 = new ArrayList<>(policyMap.size());
		List<Object[]> policyPL2 = new ArrayList<>(policyMap.size());
		List<Object[]> policyPL3 = new ArrayList<>(policyMap.size());
		List<Object[]> policyEntryEntityPL = new ArrayList<>(policyMap.size());
		List<Object[]> incomecusEntityPL = new ArrayList<>(policyMap.size());
		List<Object[]> itemClassEntityPL = new ArrayList<>(policyMap.size());
		
		// Rows are read in HashMap order; batch order does not matter because every statement
		// targets one FID.
		for (Map.Entry<Long, Map<String, Object>> policyEntry : policyMap.entrySet()) {
			long policyId = policyEntry.getKey();
			Map<String, Object> policy = policyEntry.getValue();
			
			// A policy whose party or KPI id was 0 (or no longer exists) gets null here, which
			// decides which update shape it falls into.
			Map<String, Object> contParty = contPartyMap.get(policy.get("fsignpartyid"));
			Map<String, Object> kpi = kpiMap.get(policy.get("fkpiid"));
			
			if (contParty != null && kpi != null) {
				policyPL1.add(new Object[] {
					contParty.get("forgid"), // FBIZORGID 业务执行组织
					contParty.get("frepresentativeorgid"), // FBALANCEORGID 记账组织
					kpi.get("fcalscopetype"), // FCALSCOPETYPE 统计范围
					kpi.get("frebateclassid"), // FREBATECLASSID 激励种类
					kpi.get("fladdertypeid"), //  FLADDERTYPEID 阶梯类型id
					kpi.get("ftargetcaltype"), // FTARGETCALTYPE	结算型指标的指标性质
					kpi.get("fcalbilltypeid"), // FCALBILLTYPEID 关联账单类型
					policyId });
			} else if (kpi != null) {
				// Only KPI-derived fields are updated, so FBIZORGID stays 0 for this policy.
				policyPL2.add(new Object[] {
					kpi.get("fcalscopetype"), // FCALSCOPETYPE 统计范围
					kpi.get("frebateclassid"), // FREBATECLASSID 激励种类
					kpi.get("fladdertypeid"), //  FLADDERTYPEID 阶梯类型id
					kpi.get("ftargetcaltype"), // FTARGETCALTYPE	结算型指标的指标性质
					kpi.get("fcalbilltypeid"), // FCALBILLTYPEID 关联账单类型
					policyId });
			} else if (contParty != null) {
				// Only the two organisation columns change here; the KPI-derived columns keep
				// their current values.
				policyPL3.add(new Object[] {
					contParty.get("forgid"), // FBIZORGID 业务执行组织
					contParty.get("frepresentativeorgid"), // FBALANCEORGID 记账组织
					policyId });
			}
			
			// 政策&限额子单据
			if (policy.get("fhighestrebate") != null && BigDecimal.ZERO.compareTo((BigDecimal) policy.get("fhighestrebate")) < 0) {
				Object[] policyEntryEntityP = new Object[3];
				policyEntryEntityP[1] = policyId;
				policyEntryEntityP[2] = policy.get("fhighestrebate");
				policyEntryEntityPL.add(policyEntryEntityP);
			}
			
			// 数据范围（结算客户）子单据
			incomecusEntityPL.add(new Object[] {
				policy.get("fbaselineamount"), // FBLAMOUNT
				policy.get("fbaselineqty"), // FBLQTY
				policyId });
		}
		
		// The full eight-column update runs only when both the contract party and the KPI were
		// found.
		if (!CollectionUtils.isEmpty(policyPL1)) {
			executeBatch("UPDATE T_OCCPIC_REBATEPOLICY SET FBIZORGID = ?,FBALANCEORGID = ?,FCALSCOPETYPE = ?,FREBATECLASSID = ?,FLADDERTYPEID = ?,FTARGETCALTYPE = ?,FCALBILLTYPEID = ? WHERE FID = ?", policyPL1);
		}
		if (!CollectionUtils.isEmpty(policyPL2)) {
			executeBatch("UPDATE T_OCCPIC_REBATEPOLICY SET FCALSCOPETYPE = ?,FREBATECLASSID = ?,FLADDERTYPEID = ?,FTARGETCALTYPE = ?,FCALBILLTYPEID = ? WHERE FID = ?", policyPL2);
		}
		if (!CollectionUtils.isEmpty(policyPL3)) {
			executeBatch("UPDATE T_OCCPIC_REBATEPOLICY SET FBIZORGID = ?,FBALANCEORGID = ? WHERE FID = ?", policyPL3);
		}
		
		// Inserts rather than updates: each qualifying policy gets a new formula entry row.
		if (!CollectionUtils.isEmpty(policyEntryEntityPL)) {
			// 激励政策.限额 T_OCCPIC_RP_FORMULA
			long[] entryIdArray = DB.genLongIds("T_OCCPIC_RP_FORMULA", policyEntryEntityPL.size());
			// genLongIds returned one id per queued row, and the i-th id goes to the i-th row, so
			// every inserted FENTRYID is distinct.
			for (int i = 0, size = policyEntryEntityPL.size(); i< size; i++) {
				Object[] formulaEntityP = policyEntryEntityPL.get(i);
				formulaEntityP[0] = entryIdArray[i];
			}
			// Column order FENTRYID, FID, FICTPERCENT matches array slots 0, 1 and 2 filled above.
			executeBatch("INSERT INTO T_OCCPIC_RP_FORMULA (FENTRYID,FID,FICTPERCENT) VALUES (?,?,?)", policyEntryEntityPL);
		}
		
		// Every loaded policy queues a baseline update, regardless of the lookups. The statement
		// applies to all customer entry rows of that policy and also copies FBCHANNELID into
		// FCHANNELID on them.
		if (!CollectionUtils.isEmpty(incomecusEntityPL)) {
			// 激励政策.数据范围（结算客户）
			executeBatch("UPDATE T_OCCPIC_RP_BNFCUST SET FBLAMOUNT = ? ,FBLQTY = ?,FCHANNELID = FBCHANNELID WHERE FID = ?", incomecusEntityPL);
		}
		
		// 激励政策.激励对象
		Map<Long, List<Map<String, Object>>> classItemMap = queryPolicyClassItem(policyMap.keySet());
		// Class items are loaded for every pending policy id, not only those whose header was
		// updated.
		for (List<Map<String, Object>> classItemList : classItemMap.values()) {
			for (Map<String, Object> classItem : classItemList) {
				// Picks the most specific non-zero level: product model, then fourth, third,
				// second and first class. For example, model 0, fourth 0 and third 123 sets
				// FITEMCLASSID to 123. Rows with every level at 0 are left unchanged.
				if ((Long) classItem.get("fproductmodelid") > 0L) {
					itemClassEntityPL.add(new Object[] {classItem.get("fproductmodelid"), classItem.get("fentryid")});
				} else if ((Long) classItem.get("ffourthclassid") > 0L) {
					itemClassEntityPL.add(new Object[] {classItem.get("ffourthclassid"), classItem.get("fentryid")});
				} else if ((Long) classItem.get("fthirdclassid") > 0L) {
					itemClassEntityPL.add(new Object[] {classItem.get("fthirdclassid"), classItem.get("fentryid")});
				} else if ((Long) classItem.get("fsecclassid") > 0L) {
					itemClassEntityPL.add(new Object[] {classItem.get("fsecclassid"), classItem.get("fentryid")});
				} else if ((Long) classItem.get("ffirstclassid") > 0L) {
					itemClassEntityPL.add(new Object[] {classItem.get("ffirstclassid"), classItem.get("fentryid")});
				}
			}
		}
		// Each pair is [new item-class id, entry id], matching SET ... WHERE FENTRYID.
		if (!CollectionUtils.isEmpty(itemClassEntityPL)) {
			// 激励政策.激励对象.物料分类
			executeBatch("UPDATE T_OCCPIC_RP_ITEMCLASS SET FITEMCLASSID = ? WHERE FENTRYID = ?", itemClassEntityPL);
		}
	}
	
	/**
	 * Upgrades targets whose FBIZORGID is still 0, in the same way as policies but with one
	 * nine-column update per target. Missing contract parties or KPIs are filled with 0 or a
	 * single space instead of skipping columns. It also sets the beneficiary customer taken from
	 * the target's channel.
	 */
	private static void updateTarget1() {
		// 数据范围
		// 新：结算客户 + 业务执行组织 + 记账组织 + 指标（统计范围、激励种类、阶梯类型、结算型指标的指标性质、关联账单类型）
		
		// FBNFCUSTOMERID   结算客户
		// FBIZORGID       业务执行组织
		// FBALANCEORGID   记账组织
		// FCALSCOPETYPE   统计范围
		// FREBATECLASSID  激励种类
		// FLADDERTYPEID, 阶梯类型id
		// FTARGETCALTYPE,  结算型指标的指标性质
		// FCALBILLTYPEID  关联账单类型
		
		Map<Long, Map<String, Object>> targetMap = queryTargetForUpgrade();
		// No pending targets means no queries or updates at all.
		if (CollectionUtils.isEmpty(targetMap)) return;
		
		// As for policies, only positive ids are looked up; 0 never reaches the IN clause.
		Set<Long> contPartyIdSet = targetMap.values().stream().map(r -> (Long) r.get("fsignpartyid")).filter(r -> r > 0L).collect(Collectors.toSet());
		Map<Long, Map<String, Object>> contPartyMap = queryContParties(contPartyIdSet);
		Set<Long> kpiIdSet = targetMap.values().stream().map(r -> (Long) r.get("fkpiid")).filter(r -> r > 0L).collect(Collectors.toSet());
		Map<Long, Map<String, Object>> kpiMap = queryKpi(kpiIdSet);
		
		// Every target gets exactly one row here, unlike policies, which are split into three
		// statement shapes.
		List<Object[]> targetPL = new ArrayList<>(targetMap.size());
		List<Object[]> formulaEntityPL = new ArrayList<>(targetMap.size());
		List<Object[]> itemClassEntityPL = new ArrayList<>(targetMap.size());
		
		for (Map.Entry<Long, Map<String, Object>> targetMapEntry : targetMap.entrySet()) {
			long targetId = targetMapEntry.getKey();
			Map<String, Object> target = targetMapEntry.getValue();
			
			Map<String, Object> contParty = contPartyMap.get(target.get("fsignpartyid"));
			Map<String, Object> kpi = kpiMap.get(target.get("fkpiid"));
			
			// Nine slots: customer, two organisation ids, five KPI-derived values and, last, the
			// target id for WHERE FID.
			Object[] targetP = new Object[9];
			// The customer comes from a LEFT JOIN read with getLong, so a target without a
			// matching channel already arrives as 0. The fallback keeps slot 0 bound even if the
			// value is null.
			if (target != null && target.get("fcustomerid") != null) {
				targetP[0] = target.get("fcustomerid");
			} else {
				targetP[0] = 0L;
			}

			// Without a contract party both organisation columns are written as 0, so such a
			// target is selected again by the FBIZORGID = 0 condition on a later run.
			if (contParty == null) {
				targetP[1] = 0L;
				targetP[2] = 0L;
			} else {
				targetP[1] = contParty.get("forgid");
				targetP[2] = contParty.get("frepresentativeorgid");
			}
			
			// Defaults use a single space for the text columns and 0 for id columns, so every
			// placeholder is bound even without a KPI.
			if (kpi == null) {
				targetP[3] = " ";
				targetP[4] = 0L;
				targetP[5] = 0L;
				targetP[6] = " ";
				targetP[7] = 0L;
			} else {
				targetP[3] = kpi.get("fcalscopetype");
				targetP[4] = kpi.get("frebateclassid");
				targetP[5] = kpi.get("fladdertypeid");
				targetP[6] = kpi.get("ftargetcaltype");
				targetP[7] = kpi.get("fcalbilltypeid");
			}
			// The target id must stay in the last slot because it binds the WHERE FID placeholder.
			targetP[8] = targetId;
			targetPL.add(targetP);
			
			// Same positive-only rule as for policy limits: null, 0 and negative highest rebate
			// values create no limit row.
			if (target.get("fhighestrebate") != null && BigDecimal.ZERO.compareTo((BigDecimal) target.get("fhighestrebate")) < 0) {
				Object[] formulaEntityP = new Object[3];
				formulaEntityP[1] = targetId;
				formulaEntityP[2] = target.get("fhighestrebate");
				formulaEntityPL.add(formulaEntityP);
			}
		}
		
		// One batch updates all loaded targets, defaults included.
		if (!CollectionUtils.isEmpty(targetPL)) {
			executeBatch("UPDATE T_OCCPIC_REBATETARGET SET FBNFCUSTOMERID = ?,FBIZORGID = ?,FBALANCEORGID = ?,FCALSCOPETYPE = ?,FREBATECLASSID = ?,FLADDERTYPEID = ?,FTARGETCALTYPE = ?,FCALBILLTYPEID = ? WHERE FID = ?", targetPL);
		}
		
		// The limit rows are inserted into the target's own formula entry table, with ids
		// generated in one call for all of them.
		if (!CollectionUtils.isEmpty(formulaEntityPL)) {
			// 激励任务.限额 T_OCCPIC_RBTGT_FORM_DT
			long[] entryIdArray = DB.genLongIds("T_OCCPIC_RBTGT_FORM_DT", formulaEntityPL.size());
			// Fills slot 0 with the i-th generated id so inserted entry ids never collide.
			for (int i = 0, size = formulaEntityPL.size(); i< size; i++) {
				Object[] formulaEntityP = formulaEntityPL.get(i);
				formulaEntityP[0] = entryIdArray[i];
			}
			executeBatch("INSERT INTO T_OCCPIC_RBTGT_FORM_DT (FENTRYID,FID,FICTPERCENT) VALUES (?,?,?)", formulaEntityPL);
		}
		
		// 激励任务.激励对象
		Map<Long, List<Map<String, Object>>> classItemMap = queryTargetClassItem(targetMap.keySet());
		// The target item-class table names its levels ...LEVELID rather than ...CLASSID, so the
		// keys differ from the policy loop even though the order of preference is the same.
		for (List<Map<String, Object>> classItemList : classItemMap.values()) {
			for (Map<String, Object> classItem : classItemList) {
				// Most specific non-zero level wins; a row with every level at 0 queues nothing.
				if ((Long) classItem.get("fproductmodelid") > 0L) {
					itemClassEntityPL.add(new Object[] {classItem.get("fproductmodelid"), classItem.get("fentryid")});
				} else if ((Long) classItem.get("ffourthlevelid") > 0L) {
					itemClassEntityPL.add(new Object[] {classItem.get("ffourthlevelid"), classItem.get("fentryid")});
				} else if ((Long) classItem.get("fthirdlevelid") > 0L) {
					itemClassEntityPL.add(new Object[] {classItem.get("fthirdlevelid"), classItem.get("fentryid")});
				} else if ((Long) classItem.get("fseclevelid") > 0L) {
					itemClassEntityPL.add(new Object[] {classItem.get("fseclevelid"), classItem.get("fentryid")});
				} else if ((Long) classItem.get("ffirstlevelid") > 0L) {
					itemClassEntityPL.add(new Object[] {classItem.get("ffirstlevelid"), classItem.get("fentryid")});
				}
			}
		}
		// Each queued pair is [item-class id, entry id], matching the statement's placeholder
		// order.
		if (!CollectionUtils.isEmpty(itemClassEntityPL)) {
			// 激励任务.激励对象.物料分类
			executeBatch("UPDATE T_OCCPIC_RBTGT_ITEMCLASS SET FITEMCLASSID = ? WHERE FENTRYID = ?", itemClassEntityPL);
		}
	}
	
	/**
	 * Runs without an existence guard. It only rewrites 'A' and 'B', so a repeated run changes
	 * nothing new.
	 */
	private static void updateRebateStatement1() {
		// 激励结算
		// 结算型指标的指标性质 FDESTCACULATETYPE
		execute("UPDATE T_OCCPIC_REBATESTATEMENT SET FDESTCACULATETYPE = 'totalamount' WHERE FDESTCACULATETYPE = 'A'");
		// Statement rows use the same text codes as KPIs after this, matching the values stage 2
		// relies on.
		execute("UPDATE T_OCCPIC_REBATESTATEMENT SET FDESTCACULATETYPE = 'totalqty' WHERE FDESTCACULATETYPE = 'B'");
	}
	
	/**
	 * Fills the new class, type and ladder id columns of KPIs from their legacy values. It runs
	 * only while some KPI still has FNREBATECLASSID 0.
	 */
	private static void updateKPI2() {
		// The guard checks only the class column. Once no class is 0, the type and ladder mappings
		// below are skipped as well.
		if (!exsit("SELECT FID FROM T_OCDBD_KPI WHERE FNREBATECLASSID = 0 ")) return;
		
		// 激励种类
		execute("UPDATE T_OCDBD_KPI SET FNREBATECLASSID = 1695535217797783552 WHERE FREBATECLASSID = 1560989956279842816");
		// Class ids other than the two mapped here leave FNREBATECLASSID at 0, which keeps the
		// guard true on later runs.
		execute("UPDATE T_OCDBD_KPI SET FNREBATECLASSID = 1695535399184650240 WHERE FREBATECLASSID = 1560991314798131200");
		
		// 激励类型
		execute("UPDATE T_OCDBD_KPI SET FNREBATETYPEID = 1685577941872112640 WHERE FREBATETYPE = 'A'");
		// Each legacy type letter A, B and C maps to one new type id; other letters leave the new
		// column unchanged.
		execute("UPDATE T_OCDBD_KPI SET FNREBATETYPEID = 1685578233493681152 WHERE FREBATETYPE = 'B'");
		execute("UPDATE T_OCDBD_KPI SET FNREBATETYPEID = 1685578435222926336 WHERE FREBATETYPE = 'C'");

		// 阶梯类型
		execute("UPDATE T_OCDBD_KPI SET FNLADDERTYPEID = 1685577627081208832 WHERE FLADDERTYPEID = 1033307953928798208");
		// The first two legacy ladder ids map one-to-one regardless of calculation type.
		execute("UPDATE T_OCDBD_KPI SET FNLADDERTYPEID = 1685577457002181632 WHERE FLADDERTYPEID = 1031932621782945792");
		// The last two legacy ladder ids each split into two new ids depending on FTARGETCALTYPE.
		// This is why the 'A'/'B' to 'totalqty'/'totalamount' conversion in stage 1 must already
		// have run.
		execute("UPDATE T_OCDBD_KPI SET FNLADDERTYPEID = 1685577291184567296 WHERE FLADDERTYPEID = 1031933043016896512 AND FTARGETCALTYPE = 'totalqty'");
		execute("UPDATE T_OCDBD_KPI SET FNLADDERTYPEID = 1685577107457274880 WHERE FLADDERTYPEID = 1031933043016896512 AND FTARGETCALTYPE = 'totalamount'");
		execute("UPDATE T_OCDBD_KPI SET FNLADDERTYPEID = 1685576410909209600 WHERE FLADDERTYPEID = 1031934446783336448 AND FTARGETCALTYPE = 'totalqty'");
		execute("UPDATE T_OCDBD_KPI SET FNLADDERTYPEID = 1685560276713451520 WHERE FLADDERTYPEID = 1031934446783336448 AND FTARGETCALTYPE = 'totalamount'");
	}

	/**
	 * Applies the same class, type and ladder mappings to policies. It depends on FREBATECLASSID
	 * and FTARGETCALTYPE having been copied from upgraded KPIs in updatePolicy1.
	 */
	private static void updatePolicy2() {
		// Guarded by the policy table's own new class column, independent of the KPI guard.
		if (!exsit("SELECT FID FROM T_OCCPIC_REBATEPOLICY WHERE FNREBATECLASSID = 0 ")) return;
		
		// 激励种类
		execute("UPDATE T_OCCPIC_REBATEPOLICY SET FNREBATECLASSID = 1695535217797783552 WHERE FREBATECLASSID = 1560989956279842816");
		execute("UPDATE T_OCCPIC_REBATEPOLICY SET FNREBATECLASSID = 1695535399184650240 WHERE FREBATECLASSID = 1560991314798131200");
		
		// 激励类型
		execute("UPDATE T_OCCPIC_REBATEPOLICY SET FNREBATETYPEID = 1685577941872112640 WHERE FREBATETYPE = 'A'");
		execute("UPDATE T_OCCPIC_REBATEPOLICY SET FNREBATETYPEID = 1685578233493681152 WHERE FREBATETYPE = 'B'");
		execute("UPDATE T_OCCPIC_REBATEPOLICY SET FNREBATETYPEID = 1685578435222926336 WHERE FREBATETYPE = 'C'");
		
		// 阶梯类型
		execute("UPDATE T_OCCPIC_REBATEPOLICY SET FNLADDERTYPEID = 1685577627081208832 WHERE FLADDERTYPEID = 1033307953928798208");
		execute("UPDATE T_OCCPIC_REBATEPOLICY SET FNLADDERTYPEID = 1685577457002181632 WHERE FLADDERTYPEID = 1031932621782945792");
		// Policies whose FTARGETCALTYPE was never filled (for example, those without a KPI) do not
		// match either split and keep their new ladder id unchanged.
		execute("UPDATE T_OCCPIC_REBATEPOLICY SET FNLADDERTYPEID = 1685577291184567296 WHERE FLADDERTYPEID = 1031933043016896512 AND FTARGETCALTYPE = 'totalqty'");
		execute("UPDATE T_OCCPIC_REBATEPOLICY SET FNLADDERTYPEID = 1685577107457274880 WHERE FLADDERTYPEID = 1031933043016896512 AND FTARGETCALTYPE = 'totalamount'");
		execute("UPDATE T_OCCPIC_REBATEPOLICY SET FNLADDERTYPEID = 1685576410909209600 WHERE FLADDERTYPEID = 1031934446783336448 AND FTARGETCALTYPE = 'totalqty'");
		execute("UPDATE T_OCCPIC_REBATEPOLICY SET FNLADDERTYPEID = 1685560276713451520 WHERE FLADDERTYPEID = 1031934446783336448 AND FTARGETCALTYPE = 'totalamount'");
	}
	
	/**
	 * Same mapping set for targets. Targets without a KPI carry a single-space calculation type
	 * from updateTarget1 and so match neither ladder split.
	 */
	private static void updateTarget2() {
		// Skipped entirely once no target has a zero new class id.
		if (!exsit("SELECT FID FROM T_OCCPIC_REBATETARGET WHERE FNREBATECLASSID = 0 ")) return;
		
		// 激励种类
		execute("UPDATE T_OCCPIC_REBATETARGET SET FNREBATECLASSID = 1695535217797783552 WHERE FREBATECLASSID = 1560989956279842816");
		execute("UPDATE T_OCCPIC_REBATETARGET SET FNREBATECLASSID = 1695535399184650240 WHERE FREBATECLASSID = 1560991314798131200");
		
		// 激励类型
		execute("UPDATE T_OCCPIC_REBATETARGET SET FNREBATETYPEID = 1685577941872112640 WHERE FREBATETYPE = 'A'");
		execute("UPDATE T_OCCPIC_REBATETARGET SET FNREBATETYPEID = 1685578233493681152 WHERE FREBATETYPE = 'B'");
		execute("UPDATE T_OCCPIC_REBATETARGET SET FNREBATETYPEID = 1685578435222926336 WHERE FREBATETYPE = 'C'");
		
		// 阶梯类型
		execute("UPDATE T_OCCPIC_REBATETARGET SET FNLADDERTYPEID = 1685577627081208832 WHERE FLADDERTYPEID = 1033307953928798208");
		execute("UPDATE T_OCCPIC_REBATETARGET SET FNLADDERTYPEID = 1685577457002181632 WHERE FLADDERTYPEID = 1031932621782945792");
		// The ladder split again keys on the calculation type copied from the KPI during
		// updateTarget1.
		execute("UPDATE T_OCCPIC_REBATETARGET SET FNLADDERTYPEID = 1685577291184567296 WHERE FLADDERTYPEID = 1031933043016896512 AND FTARGETCALTYPE = 'totalqty'");
		execute("UPDATE T_OCCPIC_REBATETARGET SET FNLADDERTYPEID = 1685577107457274880 WHERE FLADDERTYPEID = 1031933043016896512 AND FTARGETCALTYPE = 'totalamount'");
		execute("UPDATE T_OCCPIC_REBATETARGET SET FNLADDERTYPEID = 1685576410909209600 WHERE FLADDERTYPEID = 1031934446783336448 AND FTARGETCALTYPE = 'totalqty'");
		execute("UPDATE T_OCCPIC_REBATETARGET SET FNLADDERTYPEID = 1685560276713451520 WHERE FLADDERTYPEID = 1031934446783336448 AND FTARGETCALTYPE = 'totalamount'");
	}

	/**
	 * Fills each budget's rebate customer from its channel and its policy/target reference from an
	 * entry row, using one LEFT JOIN query and one batch update.
	 */
	private static void updateRebatePrebudget1() {
		// 激励预算：按渠道带出激励客户，按分录带出激励政策/任务，每张预算单取第一条分录
		StringBuilder sql = new StringBuilder(100);
		// The LEFT JOINs return one row per entry; a budget without entries or channel still
		// appears, with NULL columns that getLong reads as 0.
		sql.append("SELECT T1.FID,T2.FREBATEPOLICYTARGETID,T3.FCUSTOMERID ");
		sql.append("FROM T_OCCPIC_REBATEPREBUDGET T1 ");
		sql.append("LEFT JOIN T_OCCPIC_REBATEPBDGENTRY T2 ON T1.FID =  T2.FID ");
		sql.append("LEFT JOIN T_OCDBD_CHANNEL T3 ON T3.FID = T1.FCHANNELID ");
		// Either column being 0 selects the budget, and both columns are then overwritten.
		sql.append("WHERE T1.FREBATECUSTOMERID = 0 OR T1.FREBATEPOLICYTARGETID = 0 ");

		// The handler builds the update parameters directly, keyed by budget id.
		Map<Long, Object[]> result = DB.query(getDRPDBRoute(), sql.toString(),  new ResultSetHandler<Map<Long, Object[]>>() {

			@Override
			public Map<Long, Object[]> handle(ResultSet rs) throws Exception {
				// 500 is only an initial capacity; the map grows as needed.
				Map<Long, Object[]> result = new HashMap<>(500);
				while (rs.next()) {
					long fid = rs.getLong("FID");
					// The first row seen for a budget wins. With no ORDER BY, which entry comes
					// first is whatever order the database returns.
					if (!result.containsKey(fid)) {
						// Order [customer, policy/target, id] matches SET FREBATECUSTOMERID,
						// FREBATEPOLICYTARGETID ... WHERE FID.
						Object[] data = new Object[] { rs.getLong("FCUSTOMERID"), rs.getLong("FREBATEPOLICYTARGETID"),
								rs.getLong("FID") };
						result.put(fid, data);
					}
				}
				return result;
			}
		});

		if (!CollectionUtils.isEmpty(result)) {
			// Map values are collected into the list executeBatch expects; their order does not
			// matter because each row targets one FID.
			executeBatch("UPDATE T_OCCPIC_REBATEPREBUDGET SET FREBATECUSTOMERID = ?,FREBATEPOLICYTARGETID = ? WHERE FID = ?", result.values().stream().collect(Collectors.toList()));
		}
	}
	
	/**
	 * Maps legacy type and ladder ids for prebudgets. There is no class mapping here, and the
	 * ladder split reads FRPDESTCACULATETYPE instead of FTARGETCALTYPE.
	 */
	private static void updateRebatePrebudget2() {
		// Guarded by the new type column, since prebudgets have no new class column in these
		// statements.
		if (!exsit("SELECT FID FROM T_OCCPIC_REBATEPREBUDGET WHERE FNREBATETYPEID = 0 ")) return;
		
		// 激励类型
		execute("UPDATE T_OCCPIC_REBATEPREBUDGET SET FNREBATETYPEID = 1685577941872112640 WHERE FREBATETYPE = 'A'");
		execute("UPDATE T_OCCPIC_REBATEPREBUDGET SET FNREBATETYPEID = 1685578233493681152 WHERE FREBATETYPE = 'B'");
		execute("UPDATE T_OCCPIC_REBATEPREBUDGET SET FNREBATETYPEID = 1685578435222926336 WHERE FREBATETYPE = 'C'");

		// 阶梯类型
		execute("UPDATE T_OCCPIC_REBATEPREBUDGET SET FNLADDERTYPEID = 1685577627081208832 WHERE FLADDERTYPEID = 1033307953928798208");
		execute("UPDATE T_OCCPIC_REBATEPREBUDGET SET FNLADDERTYPEID = 1685577457002181632 WHERE FLADDERTYPEID = 1031932621782945792");
		// Prebudgets whose FRPDESTCACULATETYPE holds neither text code keep their new ladder id
		// unchanged for these two legacy ids.
		execute("UPDATE T_OCCPIC_REBATEPREBUDGET SET FNLADDERTYPEID = 1685577291184567296 WHERE FLADDERTYPEID = 1031933043016896512 AND FRPDESTCACULATETYPE = 'totalqty'");
		execute("UPDATE T_OCCPIC_REBATEPREBUDGET SET FNLADDERTYPEID = 1685577107457274880 WHERE FLADDERTYPEID = 1031933043016896512 AND FRPDESTCACULATETYPE = 'totalamount'");
		execute("UPDATE T_OCCPIC_REBATEPREBUDGET SET FNLADDERTYPEID = 1685576410909209600 WHERE FLADDERTYPEID = 1031934446783336448 AND FRPDESTCACULATETYPE = 'totalqty'");
		execute("UPDATE T_OCCPIC_REBATEPREBUDGET SET FNLADDERTYPEID = 1685560276713451520 WHERE FLADDERTYPEID = 1031934446783336448 AND FRPDESTCACULATETYPE = 'totalamount'");
		
	}

	/**
	 * All batch SQL in this class goes to the "drp" route; each parameter array must match the
	 * statement's placeholders in order.
	 */
	private static void executeBatch(String sql, List<Object[]> paramsList) {
		DB.executeBatch(getDRPDBRoute(), sql, paramsList);
	}
	
	/**
	 * Executes a statement with no parameters on the same route.
	 */
	private static void execute(String sql) {
		DB.execute(getDRPDBRoute(), sql);
	}

	/**
	 * A new route value is built on each call; every raw query and update here uses it.
	 */
	private static DBRoute getDRPDBRoute() {
		return DBRoute.of("drp");
	}
	
	/**
	 * Wraps plain SQL with no parameters so it can share the existence check below.
	 */
	private static boolean exsit(String sql) {
		SqlBuilder sb = new SqlBuilder();
		sb.append(sql, new Object[0]);
		return exsit(sb);
	}
	
	/**
	 * Returns true when the query yields at least one row; only the first row is checked.
	 */
	private static boolean exsit(SqlBuilder sql) {
		DataSet result = null;
		try {
			result = DB.queryDataSet("RebateHelper_exsit", getDRPDBRoute(), sql);
			// A null DataSet counts as "no rows".
			return result != null && result.hasNext();
		} finally {
			// The DataSet is closed in finally, so it is released even when hasNext throws.
			if (result != null) {
				result.close();
			}
		}
	}

	/**
	 * Loads item-class entry rows for the given policy ids and groups them by policy id, one list
	 * per policy. Every level is read with getLong, so SQL NULL becomes 0, which the level cascade
	 * in updatePolicy1 depends on.
	 */
	private static Map<Long, List<Map<String, Object>>> queryPolicyClassItem(Set<Long> policyIdSet) {
		// An empty id set returns an empty map without querying, so appendIn never gets an empty
		// array.
		if (CollectionUtils.isEmpty(policyIdSet)) return new HashMap<>(0);
		
		SqlBuilder sb = new SqlBuilder();
		sb.append("SELECT FID,FENTRYID,FPRODUCTMODELID,FFOURTHCLASSID,FTHIRDCLASSID,FSECCLASSID,FFIRSTCLASSID ", new Object[0]);
		sb.append("FROM T_OCCPIC_RP_ITEMCLASS ",  new Object[0]);
		sb.append("WHERE ",  new Object[0]);
		// The ids are bound through an IN clause on FID, the parent policy id.
		sb.appendIn("FID", policyIdSet.toArray());
		return DB.query(getDRPDBRoute(), sb, new ResultSetHandler<Map<Long, List<Map<String, Object>>>>() {
			@Override
			public Map<Long, List<Map<String, Object>>> handle(ResultSet rs) throws Exception {
				Map<Long, List<Map<String, Object>>> result = new HashMap<>(500);
				List<Map<String, Object>> rList;
				Map<String, Object> data;
				// Each result row becomes one seven-key map.
				while (rs.next()) {
					data = new HashMap<>(7);
					data.put("fid", rs.getLong("FID"));
					data.put("fentryid", rs.getLong("FENTRYID"));
					data.put("fproductmodelid", rs.getLong("FPRODUCTMODELID"));
					data.put("ffourthclassid", rs.getLong("FFOURTHCLASSID"));
					data.put("fthirdclassid", rs.getLong("FTHIRDCLASSID"));
					data.put("fsecclassid", rs.getLong("FSECCLASSID"));
					data.put("ffirstclassid", rs.getLong("FFIRSTCLASSID"));
					
					// Rows are grouped by parent FID, so several entry rows of one policy end up
					// in one list in result-set order.
					rList = result.get(rs.getLong("FID"));
					if (rList == null) {
						rList = new ArrayList<>(100);
						rList.add(data);
						result.put(rs.getLong("FID"), rList);
					} else {
						rList.add(data);
					}
				}
				return result;
			}
		});
	}
	
	/**
	 * Same grouping for target item-class rows, reading the ...LEVELID columns that updateTarget1
	 * expects.
	 */
	private static Map<Long, List<Map<String, Object>>> queryTargetClassItem(Set<Long> targetIdSet) {
		if (CollectionUtils.isEmpty(targetIdSet)) return new HashMap<>(0);
		
		SqlBuilder sb = new SqlBuilder();
		sb.append("SELECT FID,FENTRYID,FPRODUCTMODELID,FFOURTHLEVELID,FTHIRDLEVELID,FSECLEVELID,FFIRSTLEVELID ", new Object[0]);
		sb.append("FROM T_OCCPIC_RBTGT_ITEMCLASS ",  new Object[0]);
		sb.append("WHERE ",  new Object[0]);
		sb.appendIn("FID", targetIdSet.toArray());
		return DB.query(getDRPDBRoute(), sb, new ResultSetHandler<Map<Long, List<Map<String, Object>>>>() {
			@Override
			public Map<Long, List<Map<String, Object>>> handle(ResultSet rs) throws Exception {
				Map<Long, List<Map<String, Object>>> result = new HashMap<>(500);
				List<Map<String, Object>> rList;
				Map<String, Object> data;
				while (rs.next()) {
					data = new HashMap<>(7);
					data.put("fid", rs.getLong("FID"));
					data.put("fentryid", rs.getLong("FENTRYID"));
					data.put("fproductmodelid", rs.getLong("FPRODUCTMODELID"));
					data.put("ffourthlevelid", rs.getLong("FFOURTHLEVELID"));
					data.put("fthirdlevelid", rs.getLong("FTHIRDLEVELID"));
					data.put("fseclevelid", rs.getLong("FSECLEVELID"));
					data.put("ffirstlevelid", rs.getLong("FFIRSTLEVELID"));
					
					// Groups rows under their target FID, creating the list on first sight.
					rList = result.get(rs.getLong("FID"));
					if (rList == null) {
						rList = new ArrayList<>(100);
						rList.add(data);
						result.put(rs.getLong("FID"), rList);
					} else {
						rList.add(data);
					}
				}
				return result;
			}
		});
	}
	
	/**
	 * Returns KPIs keyed by id with the five fields copied into policies and targets. The text
	 * fields come from getString and may be null.
	 */
	private static Map<Long, Map<String, Object>> queryKpi(Set<Long> ids) {
		// An empty set short-circuits, which also happens when every referenced KPI id was 0.
		if (CollectionUtils.isEmpty(ids)) return new HashMap<>(0);
		
		SqlBuilder sb = new SqlBuilder();
		sb.append("SELECT FID,FCALSCOPETYPE,FCALBILLTYPEID,FLADDERTYPEID,FREBATECLASSID,FTARGETCALTYPE ", new Object[0]);
		sb.append("FROM T_OCDBD_KPI ",  new Object[0]);
		sb.append("WHERE ",  new Object[0]);
		sb.appendIn("FID", ids.toArray());
		return DB.query(getDRPDBRoute(), sb, new ResultSetHandler<Map<Long, Map<String, Object>>>() {
			@Override
			public Map<Long, Map<String, Object>> handle(ResultSet rs) throws Exception {
				Map<Long, Map<String, Object>> result = new HashMap<>(100);
				Map<String, Object> data;
				// One map per KPI row; duplicate FIDs would overwrite, leaving one entry per id.
				while (rs.next()) {
					data = new HashMap<>(6);
					data.put("fid", rs.getLong("FID"));
					data.put("fcalscopetype", rs.getString("FCALSCOPETYPE"));
					data.put("fcalbilltypeid", rs.getLong("FCALBILLTYPEID"));
					data.put("fladdertypeid", rs.getLong("FLADDERTYPEID"));
					data.put("frebateclassid", rs.getLong("FREBATECLASSID"));
					data.put("ftargetcaltype", rs.getString("FTARGETCALTYPE"));
					result.put(rs.getLong("FID"), data);
				}
				return result;
			}
		});
	}
	
	/**
	 * Returns contract parties keyed by id with the two organisation ids that become FBIZORGID and
	 * FBALANCEORGID.
	 */
	private static Map<Long, Map<String, Object>> queryContParties(Set<Long> ids) {
		if (CollectionUtils.isEmpty(ids)) return new HashMap<>(0);
		
		SqlBuilder sb = new SqlBuilder();
		sb.append("SELECT FID,FORGID,FREPRESENTATIVEORGID ", new Object[0]);
		sb.append("FROM T_OCDBD_CONTPARTIES ",  new Object[0]);
		sb.append("WHERE ",  new Object[0]);
		sb.appendIn("FID", ids.toArray());
		// Ids not found in T_OCDBD_CONTPARTIES are simply absent from the result, which callers
		// treat as "no party".
		return DB.query(getDRPDBRoute(), sb, new ResultSetHandler<Map<Long, Map<String, Object>>>() {
			@Override
			public Map<Long, Map<String, Object>> handle(ResultSet rs) throws Exception {
				Map<Long, Map<String, Object>> result = new HashMap<>(50);
				Map<String, Object> data;
				while (rs.next()) {
					data = new HashMap<>(3);
					data.put("fid", rs.getLong("FID"));
					data.put("forgid", rs.getLong("FORGID"));
					data.put("frepresentativeorgid", rs.getLong("FREPRESENTATIVEORGID"));
					result.put(rs.getLong("FID"), data);
				}
				return result;
			}
		});
	}
	
	/**
	 * Loads targets still awaiting the upgrade, with the beneficiary channel's customer joined in.
	 */
	private static Map<Long, Map<String, Object>> queryTargetForUpgrade() {
		StringBuilder sql = new StringBuilder(100);
		sql.append("SELECT T1.FID,T1.FSIGNPARTYID,T1.FKPIID,T1.FLADDERTYPEID,T1.FHIGHESTREBATE,T1.FBASELINEAMOUNT,T1.FBASELINEQTY,T2.FCUSTOMERID ");
		sql.append("FROM T_OCCPIC_REBATETARGET T1 ");
		sql.append("LEFT JOIN T_OCDBD_CHANNEL T2 ON T1.FBNFCHANNELID = T2.FID ");
		// FBIZORGID = 0 marks a target as pending; updateTarget1 writes this column, so each
		// processed target normally drops out of later runs.
		sql.append(" WHERE T1.FBIZORGID = 0 ");
		// Rows are keyed by target id; FHIGHESTREBATE and the baseline values keep SQL NULL as
		// null because they are read with getBigDecimal.
		return DB.query(getDRPDBRoute(), sql.toString(), new ResultSetHandler<Map<Long, Map<String, Object>>>() {
			@Override
			public Map<Long, Map<String, Object>> handle(ResultSet rs) throws Exception {
				Map<Long, Map<String, Object>> result = new HashMap<>(500);
				Map<String, Object> data;
				while (rs.next()) {
					data = new HashMap<>(8);
					data.put("fid", rs.getLong("FID"));
					data.put("fsignpartyid", rs.getLong("FSIGNPARTYID"));
					data.put("fkpiid", rs.getLong("FKPIID"));
					data.put("fladdertypeid", rs.getLong("FLADDERTYPEID"));
					data.put("fhighestrebate", rs.getBigDecimal("FHIGHESTREBATE"));
					data.put("fbaselineamount", rs.getBigDecimal("FBASELINEAMOUNT"));
					data.put("fbaselineqty", rs.getBigDecimal("FBASELINEQTY"));
					// getLong turns a missing joined channel into 0.
					data.put("fcustomerid", rs.getLong("FCUSTOMERID"));
					result.put(rs.getLong("FID"), data);
				}
				return result;
			}
		});
	}
	
	/**
	 * Loads policies still awaiting the upgrade, in the same row-map form used for targets but
	 * without a customer column.
	 */
	private static Map<Long, Map<String, Object>> queryPolicyForUpgrade() {
		StringBuilder sql = new StringBuilder(100);
		sql.append("SELECT FID,FSIGNPARTYID,FKPIID,FLADDERTYPEID,FHIGHESTREBATE,FBASELINEAMOUNT,FBASELINEQTY ");
		sql.append("FROM T_OCCPIC_REBATEPOLICY ");
		// FBIZORGID = 0 marks pending policies; only the first and third update shapes in
		// updatePolicy1 change it.
		sql.append(" WHERE FBIZORGID = 0 ");
		return DB.query(getDRPDBRoute(), sql.toString(), new ResultSetHandler<Map<Long, Map<String, Object>>>() {
			@Override
			public Map<Long, Map<String, Object>> handle(ResultSet rs) throws Exception {
				Map<Long, Map<String, Object>> result = new HashMap<>(500);
				Map<String, Object> data;
				while (rs.next()) {
					data = new HashMap<>(7);
					data.put("fid", rs.getLong("FID"));
					data.put("fsignpartyid", rs.getLong("FSIGNPARTYID"));
					data.put("fkpiid", rs.getLong("FKPIID"));
					data.put("fladdertypeid", rs.getLong("FLADDERTYPEID"));
					data.put("fhighestrebate", rs.getBigDecimal("FHIGHESTREBATE"));
					data.put("fbaselineamount", rs.getBigDecimal("FBASELINEAMOUNT"));
					data.put("fbaselineqty", rs.getBigDecimal("FBASELINEQTY"));
					result.put(rs.getLong("FID"), data);
				}
				return result;
			}
		});
	}
	
	/**
	 * Opens a modal form in edit status and passes the selected policies, the period code and the
	 * two dates as custom parameters.
	 */
	public static final void showCustomPushTarget(IFormView formView, Object[] policyIdArray, String settperiod, Date startTime, Date endTime) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("occpic_custompushtarget");
		parameter.setStatus(OperationStatus.EDIT);
		parameter.getOpenStyle().setShowType(ShowType.Modal);

		// The ids travel as one "#"-joined string; the receiving side can rebuild them with
		// parsePolicyIdArray.
		parameter.setCustomParam("policyidsformatestring",
				RebateHelper.formatePolicyIdArray(policyIdArray));
		parameter.setCustomParam("settperiod", settperiod);
		// The dates use DateUtil's default format, not the yyyyMMdd pattern used for range strings
		// in this class.
		parameter.setCustomParam("starttime", DateUtil.getDateFormat(startTime));
		parameter.setCustomParam("endtime", DateUtil.getDateFormat(endTime));

		formView.showForm(parameter);
	}

	/**
	 * Joins ids with "#", for example [101, 102] becomes "101#102".
	 */
	private static final String formatePolicyIdArray(Object[] policyIdArray) {
		return StringUtils.join("#", policyIdArray);
	}
	
	/**
	 * Reverses formatePolicyIdArray into an array of Long values. Every token must be numeric: an
	 * empty string splits into one empty token, and Long.valueOf then throws
	 * NumberFormatException.
	 */
	public static final Object[] parsePolicyIdArray(String policyIdsFormateString) {
		return Arrays.stream(policyIdsFormateString.split("#")).map(Long::valueOf).toArray();
	}
	
	/**
	 * Joins "yyyyMMdd#yyyyMMdd" range strings with "@", for example
	 * "20230101#20230331@20230401#20230630". getSplitSettlePeriodList2CustomPush later reads this
	 * format back from "customdaterange".
	 */
	public static final String formateCusomDateRange(String[] splitEffDateArray) {
		return String.join("@", splitEffDateArray);
	}
	
	/**
	 * Inverse of formateCusomDateRange; each returned element is expected to be a "start#end"
	 * pair.
	 */
	private static final String[] parseCusomDateRange(String cusomDateRange) {
		return cusomDateRange.split("@");
	}
	
	/**
	 * Builds the cache key from the period code and both dates as yyyyMMdd, for example
	 * "B#20230101#20231231".
	 */
	public static final String buildSettlePeriodCacheKey(String settlePeriod, Date startTime, Date endTime) {
		return String.join("#", settlePeriod, formatDate(startTime), formatDate(endTime));
	}
	
	/**
	 * Reads the target's period code and dates and delegates. A null target gives an empty map.
	 */
	public static final Map<String, SettlePeriod> getSettlePeriodMap(DynamicObject target, Map<String, Map<String, SettlePeriod>> settlePeriodCache) {
		if (target != null) {
			String settlePeriod = target.getString("settleperiod");
			Date startDate = target.getDate("starttime");
			Date endDate = target.getDate("endtime");
			return RebateHelper.getSettlePeriodMap(settlePeriod, startDate, endDate, settlePeriodCache);
		}
		return new HashMap<>(0);
	}
	
	/**
	 * Returns an empty map unless the code and both dates are present.
	 */
	public static final Map<String, SettlePeriod> getSettlePeriodMap(String settlePeriod, Date startTime, Date endTime, Map<String, Map<String, SettlePeriod>> settlePeriodCache) {
		Map<String, SettlePeriod> settlePeriodMap = new HashMap<>(0);
		if (StringUtils.isNotEmpty(settlePeriod) && startTime != null && endTime != null) {
			String settlePeriodCacheKey = RebateHelper.buildSettlePeriodCacheKey(settlePeriod, startTime, endTime);
			// With a cache, computeIfAbsent stores the computed map, so targets with the same code
			// and dates share one map instance. Changing a returned map would change the cached
			// entry. Empty results are cached too, because calSettlePeriodMap never returns null.
			if (settlePeriodCache != null) {
				settlePeriodMap = settlePeriodCache.computeIfAbsent(settlePeriodCacheKey, r -> calSettlePeriodMap(settlePeriod, startTime, endTime));
			} else {
				settlePeriodMap = calSettlePeriodMap(settlePeriod, startTime, endTime);
			}
		}
		return settlePeriodMap;
	}
	
	/**
	 * Splits a date range into settlement periods, keyed by SettlePeriod.getFormatString and kept
	 * in insertion order, so iteration follows sequence numbers 1, 2, 3 and so on.
	 */
	private static Map<String, SettlePeriod> calSettlePeriodMap(String settlePeriod, Date startTime, Date endTime) {
		Map<String, SettlePeriod> settlePeriodMap = new LinkedHashMap<>(0);
		if (StringUtils.isNotEmpty(settlePeriod) && startTime != null && endTime != null) {
			// The whole-life code is handled before the count, because calSettlePeriodCount
			// returns -1 for "D".
			if (SETTLEPERIOD_WHOLE_LIFE.equals(settlePeriod)) {
				settlePeriodMap = new LinkedHashMap<>(1);
				addSettlePeriodMap(settlePeriodMap, startTime, endTime, buildSettlePeriodName(settlePeriod, startTime), 1);
			} else {
				// The count is the last loop index, so count + 1 periods are produced; -1 means
				// the inputs could not be split and the map stays empty.
				int splitSize = calSettlePeriodCount(settlePeriod, startTime, endTime);
				if (splitSize >= 0) {
					settlePeriodMap = new LinkedHashMap<>(splitSize + 1);
					Date splitStartTime;
					Date splitEndTime;
					Date splitTime;
					// Example, monthly from Jan 15 to Mar 10 with a count of 2. Period 1 runs from
					// Jan 15 to the last day of January. Period 2 runs over the whole month
					// anchored one month later. Period 3 runs from the first day of the month
					// anchored two months later up to Mar 10.
					for (int i = 0; i <= splitSize; i++) {
						// Each anchor is derived from startTime shifted by i periods, not from the
						// previous anchor.
						splitTime = calAddDateForSettlePeriod(settlePeriod, startTime, i);
						// The first period begins exactly at the range start rather than the start
						// of its calendar period.
						splitStartTime = (i == 0 ? startTime : calFistDayForSettlePeriod(settlePeriod, splitTime));
						// The last period ends exactly at the range end, so the split never goes
						// past it.
						splitEndTime = (i == splitSize ? endTime : calLastDayForSettlePeriod(settlePeriod, splitTime));
						
						// The name comes from the anchor date, and the sequence number starts at
						// 1.
						addSettlePeriodMap(settlePeriodMap, splitStartTime, splitEndTime, buildSettlePeriodName(settlePeriod, splitTime), i + 1);
					}
				}
			}
		}
		return settlePeriodMap;
	}
	
	/**
	 * Normalizes the start to day-first and the end to day-last before storing. The key comes from
	 * SettlePeriod.getFormatString, and lookups in the push methods build keys with
	 * formatSplitEffDateString, expecting them to match these keys.
	 */
	private static void addSettlePeriodMap(Map<String, SettlePeriod> settlePeriodMap, Date startTime, Date endTime, String name, int seq) {
		if (settlePeriodMap != null && startTime != null && endTime != null) {
			SettlePeriod settlePeriod = new SettlePeriod(DateUtil.getDayFirst(startTime), DateUtil.getDayLast2(endTime), name, seq);
			settlePeriodMap.put(settlePeriod.getFormatString(), settlePeriod);
		}
	}
	
	/**
	 * Each of these four wrappers fixes one calculation type; the offset is used only by the shift
	 * type and is 0 for the others.
	 */
	public static final Date calAddDateForSettlePeriod(String settlePeriod, Date date, int offset) {
		return calDateForSettlePeriod(settlePeriod, date, SETTLEPERIOD_CALTYPE_ADDDAY, offset);
	}

	public static final Date calLastDayForSettlePeriod(String settlePeriod, Date date) {
		return calDateForSettlePeriod(settlePeriod, date, SETTLEPERIOD_CALTYPE_LASTDAY, 0);
	}

	public static final Date calFistDayForSettlePeriod(String settlePeriod, Date date) {
		return calDateForSettlePeriod(settlePeriod, date, SETTLEPERIOD_CALTYPE_FIRSTDAY, 0);
	}

	public static final Date calEndDayOfLastPeriod(String settlePeriod, Date date) {
		return calDateForSettlePeriod(settlePeriod, date, SETTLEPERIOD_CALTYPE_LASTPERIODENDDAY, 0);
	}

	/**
	 * Period code "D" and unknown codes return the date unchanged. A null code would throw
	 * NullPointerException in the String switch, so callers check for a non-empty code first.
	 */
	private static Date calDateForSettlePeriod(String settlePeriod, Date date, int settlePeriodCalType, int offset) {
		Date calDate = date;
		switch (settlePeriod) {
		case SETTLEPERIOD_BY_YEAR:
			calDate = calDateForYear(date, settlePeriodCalType, offset);
			break;
		case SETTLEPERIOD_BY_QUARTER:
			calDate = calDateForQuarter(date, settlePeriodCalType, offset);
			break;
		case SETTLEPERIOD_BY_MONTH:
			calDate = calDateForMonth(date, settlePeriodCalType, offset);
			break;
		case SETTLEPERIOD_BY_WEEK:
			calDate = calDateForWeek(date, settlePeriodCalType, offset);
			break;
		case SETTLEPERIOD_WHOLE_LIFE:
			break;
		default:
			break;
		}
		return calDate;
	}

	/**
	 * Year rules: first or last day of the date's year, shift by offset years, or last day of the
	 * previous year. An unknown calculation type returns the date unchanged.
	 */
	private static Date calDateForYear(Date date, int settlePeriodCalType, int offset) {
		Date calDate = date;
		switch (settlePeriodCalType) {
		case SETTLEPERIOD_CALTYPE_FIRSTDAY:
			calDate = DateUtil.getFirstDayOfYear(date);
			break;
		case SETTLEPERIOD_CALTYPE_LASTDAY:
			calDate = DateUtil.getLastDayOfYear(date);
			break;
		case SETTLEPERIOD_CALTYPE_ADDDAY:
			calDate = DateUtil.yearAdd(date, offset);
			break;
		case SETTLEPERIOD_CALTYPE_LASTPERIODENDDAY:
			calDate = DateUtil.getLastDayOfLastYear(date);
			break;
		default:
			break;
		}
		return calDate;
	}

	/**
	 * Quarter rules mirror the year rules; the shift adds offset × 3 months, so an offset of 2
	 * moves the date 6 months.
	 */
	private static Date calDateForQuarter(Date date, int settlePeriodCalType, int offset) {
		Date calDate = date;
		switch (settlePeriodCalType) {
		case SETTLEPERIOD_CALTYPE_FIRSTDAY:
			calDate = DateUtil.getFirstDayOfQuarter(date);
			break;
		case SETTLEPERIOD_CALTYPE_LASTDAY:
			calDate = DateUtil.getLastDayOfQuarter(date);
			break;
		case SETTLEPERIOD_CALTYPE_ADDDAY:
			calDate = DateUtil.monthAdd(date, offset * 3);
			break;
		case SETTLEPERIOD_CALTYPE_LASTPERIODENDDAY:
			calDate = DateUtil.getLastDayOfLastQuarter(date);
			break;
		default:
			break;
		}
		return calDate;
	}

	/**
	 * Month rules; the shift adds offset months directly, so -1 moves to the previous month.
	 */
	private static Date calDateForMonth(Date date, int settlePeriodCalType, int offset) {
		Date calDate = date;
		switch (settlePeriodCalType) {
		case SETTLEPERIOD_CALTYPE_FIRSTDAY:
			calDate = DateUtil.getFirstDayOfMonth(date);
			break;
		case SETTLEPERIOD_CALTYPE_LASTDAY:
			calDate = DateUtil.getLastDayOfMonth(date);
			break;
		case SETTLEPERIOD_CALTYPE_ADDDAY:
			calDate = DateUtil.monthAdd(date, offset);
			break;
		case SETTLEPERIOD_CALTYPE_LASTPERIODENDDAY:
			calDate = DateUtil.getLastDayOfLastMonth(date);
			break;
		default:
			break;
		}
		return calDate;
	}

	/**
	 * Week rules; the shift adds offset × 7 days, so an offset of -1 moves 7 days back.
	 */
	private static Date calDateForWeek(Date date, int settlePeriodCalType, int offset) {
		Date calDate = date;
		switch (settlePeriodCalType) {
		case SETTLEPERIOD_CALTYPE_FIRSTDAY:
			calDate = DateUtil.getFirstDayOfWeek(date);
			break;
		case SETTLEPERIOD_CALTYPE_LASTDAY:
			calDate = DateUtil.getLastDayOfWeek(date);
			break;
		case SETTLEPERIOD_CALTYPE_ADDDAY:
			calDate = DateUtil.dayAdd(date, offset * 7);
			break;
		case SETTLEPERIOD_CALTYPE_LASTPERIODENDDAY:
			calDate = DateUtil.getLastDayOfLastWeek(date);
			break;
		default:
			break;
		}
		return calDate;
	}

	/**
	 * Returns the number of period boundaries between the dates, or -1. It stays -1 when an input
	 * is missing, when the dayDiff condition fails, and for "D" or unknown codes.
	 */
	private static int calSettlePeriodCount(String settlePeriod, Date startTime, Date endTime) {
		int periodCount = -1;
		// The split is attempted only when DateUtil.dayDiff(startTime, endTime) is zero or below.
		if (StringUtils.isNotEmpty(settlePeriod) && startTime != null && endTime != null && (DateUtil.dayDiff(startTime, endTime) <= 0)) {
			switch (settlePeriod) {
			case SETTLEPERIOD_BY_YEAR:
				// The diff helpers take the end date first; the result becomes the last loop index
				// in calSettlePeriodMap.
				periodCount = DateUtil.yearDiff(endTime, startTime);
				break;
			case SETTLEPERIOD_BY_QUARTER:
				periodCount = DateUtil.quarterDiff(endTime, startTime);
				break;
			case SETTLEPERIOD_BY_MONTH:
				periodCount = DateUtil.monthDiff(endTime, startTime);
				break;
			case SETTLEPERIOD_BY_WEEK:
				periodCount = DateUtil.weekDiff(endTime, startTime);
				break;
			case SETTLEPERIOD_WHOLE_LIFE:
				break;
			default:
				break;
			}
		}
		return periodCount;
	}

	/**
	 * Builds the display name for a period from its anchor date: localized patterns for year and
	 * month, DateUtil strings for quarter and week, and a fixed localized label for "D". Unknown
	 * codes or a null date give "".
	 */
	private static String buildSettlePeriodName(String settlePeriod, Date date) {
		String settlePeriodName = "";
		if (StringUtils.isNotEmpty(settlePeriod) && date != null) {
			switch (settlePeriod) {
			case SETTLEPERIOD_BY_YEAR:
				settlePeriodName = DateUtil.getDateFormat(date,
						ResManager.loadKDString("yyyy年", "RebateHelper_1", "occ-occpic-business", new Object[0]));
				break;
			case SETTLEPERIOD_BY_QUARTER:
				settlePeriodName = DateUtil.getQuarterString(date);
				break;
			case SETTLEPERIOD_BY_MONTH:
				settlePeriodName = DateUtil.getDateFormat(date,
						ResManager.loadKDString("yyyy年MM月", "RebateHelper_2", "occ-occpic-business", new Object[0]));
				break;
			case SETTLEPERIOD_BY_WEEK:
				settlePeriodName = DateUtil.getWeekString(date);
				break;
			case SETTLEPERIOD_WHOLE_LIFE:
				settlePeriodName = ResManager.loadKDString("全生命周期", "RebateHelper_3", "occ-occpic-business", new Object[0]);
				break;
			default:
				break;
			}
		}
		return settlePeriodName;
	}
	
	/**
	 * Takes the part before "#" as the start and normalizes it to the start of that day.
	 */
	private static final Date getSplitStartTime(String splitEffDate) {
		return getDayFirst(splitEffDate.split("#")[0]);
	}
	
	/**
	 * Takes the part after "#" as the end. A string without "#" has no element 1 and throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final Date getSplitEndTime(String splitEffDate) {
		return getDayLast(splitEffDate.split("#")[1]);
	}
	
	/**
	 * Produces the same "yyyyMMdd#yyyyMMdd" shape that getSplitStartTime and getSplitEndTime
	 * parse.
	 */
	private static final String formatSplitEffDateString(Date startTime, Date endTime) {
		return String.join("#", formatDate(startTime), formatDate(endTime));
	}
	
	private static final String formatDate(Date date) {
		return DateUtil.getDateFormat(date, DATEFORMAT_PATTERN_YYYYMMDD);
	}
	
	/**
	 * Parses yyyyMMdd, then moves to the first moment of that day.
	 */
	private static final Date getDayFirst(String formatDateString) {
		Date date = DateUtil.formatDate(formatDateString, DATEFORMAT_PATTERN_YYYYMMDD);
		return DateUtil.getDayFirst(date);
	}
	
	/**
	 * Parses yyyyMMdd, then moves to the day's end using the same getDayLast2 call that
	 * addSettlePeriodMap uses.
	 */
	private static final Date getDayLast(String formatDateString) {
		Date date = DateUtil.formatDate(formatDateString, DATEFORMAT_PATTERN_YYYYMMDD);
		return DateUtil.getDayLast2(date);
	}

	/**
	 * Writes the same custom range string to every listed policy in one statement.
	 */
	public static final void updateRebatePolicy(Object[] policyIdArray, String customDateRange) {
		SqlBuilder sb = new SqlBuilder();
		// The range string is bound as a parameter rather than concatenated into the SQL.
		sb.append("UPDATE T_OCCPIC_REBATEPOLICY SET FCUSTOMDATERANGE = ? WHERE ", new Object[] { customDateRange});
		// The ids form the IN clause that follows the WHERE already appended above.
		sb.appendIn("FID", policyIdArray);
		DB.execute(getDRPDBRoute(), sb);
	}

	/**
	 * 获取兼容自定义推送的结算区间
	 * 
	 * A型：全部结算区间
	 * B型：截止到上一结算期的结算区间
	 * C型：自定义的结算区间
	 * 
	 * @param target
	 * @param now 当前时间，用于计算上一结算期
	 * @param settlePeriodCache
	 * @return 结算区间列表
	 */
	public static final List<SettlePeriod> getSplitSettlePeriodList(DynamicObject target, Date now, Map<String, Map<String, SettlePeriod>> settlePeriodCache) {
		List<SettlePeriod> splitSettlePeriodList = new ArrayList<>(0);
		if (target != null) {
			String settlePeriod = target.getString("settleperiod");
			String pushType = target.getString("pushtype");

			if (StringUtils.isNotEmpty(settlePeriod) && StringUtils.isNotEmpty(pushType)) {
				Date startDate = target.getDate("starttime");
				Date endDate = target.getDate("endtime");
				// Uses the shared cache, so targets with identical code and dates reuse one split.
				Map<String, SettlePeriod> settlePeriodMap = getSettlePeriodMap(settlePeriod, startDate, endDate, settlePeriodCache);

				if (!CollectionUtils.isEmpty(settlePeriodMap)) {
					switch (pushType) {
					// Type A copies every period in split order.
					case "A":
						splitSettlePeriodList = settlePeriodMap.values().stream().collect(Collectors.toList());
						break;
					case "B":
						splitSettlePeriodList = getSplitSettlePeriodList2AutoPush(target, now, settlePeriodMap);
						break;
					case "C":
						splitSettlePeriodList = getSplitSettlePeriodList2CustomPush(target, settlePeriodMap);
						break;
					default:
						break;
					}
				}
			}
		}
		return splitSettlePeriodList;
	}
	
	/**
	 * Returns periods from the first one up to and including the one that matches the previous
	 * calendar period, clipped to the target's dates. If no period key matches, the result is
	 * empty.
	 */
	private static List<SettlePeriod> getSplitSettlePeriodList2AutoPush(DynamicObject target, Date now,
			Map<String, SettlePeriod> settlePeriodMap) {
		List<SettlePeriod> splitSettlePeriodList = new ArrayList<>(0);
		// 取到上一结算期（含）为止的全部结算区间
		String settlePeriod = target.getString("settleperiod");
		Date startDate = target.getDate("starttime");
		Date endDate = target.getDate("endtime");
		// For "D" the key is the whole target range, so type B then returns the single whole-life
		// period.
		String key = RebateHelper.formatSplitEffDateString(startDate, endDate, now, settlePeriod);
		// Checking membership first avoids returning every period when the previous period falls
		// outside the split.
		if (settlePeriodMap.containsKey(key)) {
			splitSettlePeriodList = new ArrayList<>(settlePeriodMap.size());
			for (Map.Entry<String, SettlePeriod> settlePeriodEntry : settlePeriodMap.entrySet()) {
				splitSettlePeriodList.add(settlePeriodEntry.getValue());
				// The LinkedHashMap preserves split order, so stopping at the key yields exactly
				// the earlier periods plus that one.
				if (key.equals(settlePeriodEntry.getKey())) {
					break;
				}
			}
		}
		return splitSettlePeriodList;
	}

	/**
	 * Keeps only the custom ranges that equal a split period after clipping to the target's dates,
	 * and returns them in period order.
	 */
	private static List<SettlePeriod> getSplitSettlePeriodList2CustomPush(DynamicObject target,
			Map<String, SettlePeriod> settlePeriodMap) {
		List<SettlePeriod> splitSettlePeriodList = new ArrayList<>(0);
		Date startDate = target.getDate("starttime");
		Date endDate = target.getDate("endtime");
		String cusomDateRange = target.getString("customdaterange");

		// An empty or missing custom range yields an empty list.
		if (StringUtils.isNotEmpty(cusomDateRange)) {
			// Each element must be "yyyyMMdd#yyyyMMdd", as produced by formateCusomDateRange.
			String[] splitEffDateArray = RebateHelper.parseCusomDateRange(cusomDateRange);
			if (splitEffDateArray != null && splitEffDateArray.length > 0) {
				splitSettlePeriodList = new ArrayList<>(splitEffDateArray.length);
				Date splitStartDate;
				Date splitEndDate;
				SettlePeriod settlePeriod;
				// A range listed twice is looked up twice and appears twice in the result.
				for (String splitEffDate : splitEffDateArray) {
					splitStartDate = RebateHelper.getSplitStartTime(splitEffDate);
					splitEndDate = RebateHelper.getSplitEndTime(splitEffDate);
					// 只保留在结算区间中存在的自定义周期
					settlePeriod = settlePeriodMap.get(formatSplitEffDateString(startDate, endDate, splitStartDate, splitEndDate));
					// Ranges that match no split period are dropped silently.
					if (settlePeriod != null) {
						splitSettlePeriodList.add(settlePeriod);
					}
				}
				if (!CollectionUtils.isEmpty(splitSettlePeriodList)) {
					// Sorting by index restores period order whatever order the custom string
					// listed the ranges in.
					splitSettlePeriodList = splitSettlePeriodList.stream().sorted(Comparator.comparing(SettlePeriod::getIndex)).collect(Collectors.toList());
				}
			}
		}
		return splitSettlePeriodList;
	}
	
	/**
	 * Builds the lookup key for the previous period relative to now, clipped to the target's
	 * dates.
	 */
	private static String formatSplitEffDateString(Date startDate, Date endDate, Date now, String settlePeriod) {
		// For whole-life targets the only period is the full range, so that range is the key.
		if (SETTLEPERIOD_WHOLE_LIFE.equals(settlePeriod)) return RebateHelper.formatSplitEffDateString(startDate, endDate);
		
		// Shifts now back by one period, so for a monthly target checked on Mar 10 the anchor
		// falls in February.
		Date lastSettlePeriod = calAddDateForSettlePeriod(settlePeriod, now, -1);
		Date splitStartDate = RebateHelper.calFistDayForSettlePeriod(settlePeriod, lastSettlePeriod);
		Date splitEndDate = RebateHelper.calLastDayForSettlePeriod(settlePeriod, lastSettlePeriod);
		return RebateHelper.formatSplitEffDateString(startDate, endDate, splitStartDate, splitEndDate);
	}
	
	/**
	 * Replaces the split start with the target start when DateUtil.dayDiff(splitStart, startDate)
	 * is negative, and the split end with the target end when dayDiff(splitEnd, endDate) is
	 * positive. This lets keys match the first and last periods, whose stored bounds are the
	 * target's own dates.
	 */
	private static String formatSplitEffDateString(Date startDate, Date endDate, Date splitStartDate, Date splitEndDate) {
		if (DateUtil.dayDiff(splitStartDate, startDate) < 0) {
			splitStartDate = startDate;
		}
		// The end is adjusted independently of the start, so a range can be clipped on either side
		// or both.
		if (DateUtil.dayDiff(splitEndDate, endDate) > 0) {
			splitEndDate = endDate;
		}
		return RebateHelper.formatSplitEffDateString(splitStartDate, splitEndDate);
	}
}
