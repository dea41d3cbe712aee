/*
 * Turns source bills into rebate base-table bills according to data fetch rules, and removes
 * base-table bills whose rule no longer applies. getTargetBillDynObjColl reads a rule's convert
 * rule, skips source bills already recorded against the rule, and copies mapped fields into new,
 * unsaved base-table bills. batchSaveRebateBaseTabBill calls it for enabled rules of datatype "B"
 * that have no base-table bills yet and saves the result. batchDeleteRebateBaseTabBill deletes
 * base-table bills whose rule is gone or not enabled. Both batch methods return failure text
 * instead of throwing.
 */
package kd.occ.ocbase.business.helper.datafetchrule;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.occ.ocbase.common.enums.EnableStatusEnum;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.Convert;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.StringUtils;

/**
 * 返利数据列表规则：按规则的转换规则把源单转成返利底表单
 */
public class DataFetchRuleHelper {

    /**
     * A base-table bill stores its rule in datafetchrule and the source bill's primary key in
     * sourcebillid; both the conversion and the cleanup below rely on these two fields.
     */
    private static final String RULE_ENTITY = "ocdbd_datafetchrule";
    private static final String CONVERT_RULE_ENTITY = "botp_convertrule";
    private static final String BASE_TAB_ENTITY = "occpibc_rebatebasetab";

    /**
     * 生成规则下尚未转换的源单对应的返利底表单（未保存）
     * 转换规则给出源单实体（sourceentitynumber）和字段映射（fieldmap：sourcefield → targetfield）
     * @param dataFetchRuleId 返利数据列表规则id
     */
    public static List<DynamicObject> getTargetBillDynObjColl(Long dataFetchRuleId) {
        List<DynamicObject> targetBills = new ArrayList<>();
        DynamicObject rule = BusinessDataServiceHelper.loadSingle(dataFetchRuleId, RULE_ENTITY);
        // getStrPkValue gives the key whether convertruleid holds a reference or a bare value, and
        // gives an empty string when it is unset. isNull treats that empty string as missing, so a
        // missing rule or convert rule returns an empty list.
        String convertRuleId = rule == null ? null : DynamicObjectUtils.getStrPkValue(rule, "convertruleid");
        DynamicObject convertRule = StringUtils.isNull(convertRuleId) ? null
                : BusinessDataServiceHelper.loadSingle(Convert.toLong(convertRuleId), CONVERT_RULE_ENTITY);
        if (convertRule == null) {
            return targetBills;
        }
        // 已转换过的源单
        Set<String> convertedIds = new HashSet<>();
        // Keys are compared as text: sourcebillid is read with getString and the source key with
        // String.valueOf. So a source with key 12 is skipped when a base-table bill already holds
        // "12".
        for (DynamicObject bill : BusinessDataServiceHelper.load(BASE_TAB_ENTITY, "sourcebillid",
                new QFilter("datafetchrule", "=", dataFetchRuleId).toArray())) {
            convertedIds.add(bill.getString("sourcebillid"));
        }
        // Every bill of the source entity is loaded, with no filter. For example, sources 1, 2 and
        // 3, with 2 already converted, give new bills for 1 and 3.
        for (DynamicObject sourceBill : BusinessDataServiceHelper.load(convertRule.getString("sourceentitynumber"), "id", null)) {
            if (convertedIds.contains(String.valueOf(sourceBill.getPkValue()))) {
                continue;
            }
            DynamicObject targetBill = BusinessDataServiceHelper.newDynamicObject(BASE_TAB_ENTITY);
            targetBill.set("datafetchrule", dataFetchRuleId);
            targetBill.set("sourcebillid", sourceBill.getPkValue());
            // Each fieldmap row copies the source property named in sourcefield into the target
            // property named in targetfield. Rows apply in collection order, so when two rows
            // write the same target, the later one wins.
            for (DynamicObject fieldMap : convertRule.getDynamicObjectCollection("fieldmap")) {
                targetBill.set(fieldMap.getString("targetfield"), sourceBill.get(fieldMap.getString("sourcefield")));
            }
            targetBills.add(targetBill);
        }
        return targetBills;
    }

    /**
     * 保存还没有底表记录的启用返利数据列表规则的底表记录
     * @return 失败信息，无失败时为空串
     */
    public static String batchSaveRebateBaseTabBill() {
        StringBuilder msg = new StringBuilder();
        QFilter filter = new QFilter("datatype", "=", "B");
        filter.and("enable", "=", EnableStatusEnum.ENABLE.getValue());
        for (DynamicObject rule : BusinessDataServiceHelper.load(RULE_ENTITY, "id,number", filter.toArray())) {
            // A rule that already has any base-table bill is skipped entirely. This method
            // therefore only fills a rule once; source bills added after that first run are not
            // picked up here.
            if (BusinessDataServiceHelper.load(BASE_TAB_ENTITY, "id", new QFilter("datafetchrule", "=", rule.getPkValue()).toArray()).length > 0) {
                continue;
            }
            List<DynamicObject> targetBills = getTargetBillDynObjColl(rule.getLong("id"));
            if (targetBills.isEmpty()) {
                continue;
            }
            // All bills of one rule go through a single save operation with messages turned off. A
            // failure is recorded under the rule number and the loop moves on to the next rule.
            OperationResult result = OperationServiceHelper.executeOperate("save", BASE_TAB_ENTITY,
                    targetBills.toArray(new DynamicObject[targetBills.size()]), CommonUtils.getOperateOption(false));
            if (!result.isSuccess()) {
                msg.append(String.format(ResManager.loadKDString("返利数据列表规则【%1$s】的底表保存失败：%2$s", "DataFetchRuleHelper_0", "occ-ocbase-business", new Object[0]),
                        rule.getString("number"), CommonUtils.getErrDetail(result)));
            }
        }
        return msg.toString();
    }

    /**
     * 删除规则已不存在或未启用的底表记录
     * @return 失败信息，无失败时为空串
     */
    public static String batchDeleteRebateBaseTabBill() {
        List<Object> billIds = new ArrayList<>();
        // Every base-table bill is loaded. A bill is marked for deletion when its rule reference
        // is null or its rule's enable is not "1".
        for (DynamicObject bill : BusinessDataServiceHelper.load(BASE_TAB_ENTITY, "id,datafetchrule", null)) {
            DynamicObject rule = bill.getDynamicObject("datafetchrule");
            if (rule == null || !EnableStatusEnum.ENABLE.getValue().equals(rule.getString("enable"))) {
                billIds.add(bill.getPkValue());
            }
        }
        try {
            if (!billIds.isEmpty()) {
                // The entity type comes from a fresh object, and all marked ids are deleted in one
                // call. A KDException becomes the returned message. With nothing marked, no delete
                // is called and the empty string is returned.
                DeleteServiceHelper.delete(BusinessDataServiceHelper.newDynamicObject(BASE_TAB_ENTITY).getDataEntityType(), billIds.toArray());
            }
        } catch (KDException e) {
            return String.format(ResManager.loadKDString("返利数据底表删除失败：%1$s", "DataFetchRuleHelper_1", "occ-ocbase-business", new Object[0]), e.getMessage());
        }
        return "";
    }
}
