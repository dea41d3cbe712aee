/*
 * A scheduled task that prepares rebate base table data in three stages. First it loads enabled
 * type "B" data fetch rules that have a conversion rule, sets a creation type on those missing
 * one, and builds base table bills for every loaded rule. Then helper calls add bills for rules
 * that have none and delete unused ones. The batch save throws as soon as any rule's bills fail,
 * which skips both helper steps.
 */
package kd.occ.occpic.business.task;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.business.helper.datafetchrule.DataFetchRuleHelper;
import kd.occ.ocbase.common.enums.EnableStatusEnum;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.Convert;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.StringUtils;

/**
 * 初始化返利底表定时任务
 *
 */
public class RebateBaseTabTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // 更新系统自动处理升级操作规则转换规则
        QFilter filter = new QFilter("datatype", "=", "B");
        filter.and(new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue()));
        // Leaves out rules whose conversion rule field holds the single-space value.
        filter.and(new QFilter("convertruleid", "!=", " "));
        filter.and(new QFilter("createtype", "!=", "1"));
        DynamicObject[] ruleDynObjs = BusinessDataServiceHelper.load("ocdbd_datafetchrule",
                String.join(",", "createtype", "convertruleid", "id"), filter.toArray());
        if (!CommonUtils.isNull(ruleDynObjs)) {
            // The conversion rule table is queried once, before the loop, rather than once per
            // rule.
            List<String> extRuleIdList = getExtRuleIdList();
            List<String> sysRuleIdList = Arrays.asList("1378232960813412352", "1388261372889974784");
            List<DynamicObject> saveList = new ArrayList<>(ruleDynObjs.length);
            List<Long> dataFetchRuleIdList = new ArrayList<>(ruleDynObjs.length);
            for (DynamicObject ruleDynObj : ruleDynObjs) {
                String createType = ruleDynObj.getString("createtype");
                // Only rules without a creation type are changed and saved; the others are still
                // collected below.
                if (StringUtils.isNull(createType)) {
                    String ruleId = DynamicObjectUtils.getStrPkValue(ruleDynObj, "convertruleid");
                    // A rule id in the fixed pair gets "2" if the conversion rule table lists it
                    // (see getExtRuleIdList) and "1" if not. Any other id gets "2".
                    if (sysRuleIdList.contains(ruleId)) {
                        if (extRuleIdList.contains(ruleId)) {
                            ruleDynObj.set("createtype", "2");
                        } else {
                            ruleDynObj.set("createtype", "1");
                        }
                    } else {
                        ruleDynObj.set("createtype", "2");
                    }
                    saveList.add(ruleDynObj);
                }
                // Every loaded rule, changed or not, has its bills built below.
                dataFetchRuleIdList.add(ruleDynObj.getLong("id"));
            }
            // The save runs only when at least one rule got a creation type.
            if (!saveList.isEmpty())
                SaveServiceHelper.save(saveList.toArray(new DynamicObject[saveList.size()]));
            batchSaveRebateBaseTabBill(dataFetchRuleIdList);
        }
        // 保存不存在底表记录的返利数据列表规则的底表记录
        String msg = DataFetchRuleHelper.batchSaveRebateBaseTabBill();
        // 删除无用的底表记录
        String deleteMsg = DataFetchRuleHelper.batchDeleteRebateBaseTabBill();
        // Both helper messages are joined, and only a non-empty result raises an error.
        msg += deleteMsg;
        if (StringUtils.isNotEmpty(msg))
            throw new KDBizException(msg);
    }

    /**
     * 获取自定义规则转换规则id列表
     */
    private List<String> getExtRuleIdList() {
        // Returns master ids from the fixed pair whose parent id is also in that pair.
        String sql = "SELECT FMASTERID FROM T_BOTP_CONVERTRULE WHERE "
                + "FMASTERID IN ('1378232960813412352','1388261372889974784') AND "
                + "FPARENTID IN ('1378232960813412352','1388261372889974784')";
        ResultSetHandler<List<String>> action = new ResultSetHandler<List<String>>() {
            @Override
            public List<String> handle(ResultSet rs) throws SQLException {
                List<String> ruleIdList = new ArrayList<>(16);
                while (rs.next()) {
                    ruleIdList.add(rs.getString("FMASTERID"));
                }
                return ruleIdList;
            }
        };
        // Runs against the metadata database route rather than the business one.
        return DB.query(DBRoute.meta, sql, action);
    }

    /**
     * 批量保存返利底表账单
     *
     * @param dataFetchRuleIdList 返利数据表列表规则id列表
     */
    private void batchSaveRebateBaseTabBill(List<Long> dataFetchRuleIdList) {
        // A null or empty id list saves nothing.
        if (CommonUtils.isNull(dataFetchRuleIdList))
            return;
        StringBuilder sbStr = new StringBuilder();
        String msg = "返利数据底表保存失败：{0}";
        for (Object dataFetchRuleId : dataFetchRuleIdList) {
            List<DynamicObject> targetBillObjs = DataFetchRuleHelper
                    .getTargetBillDynObjColl(Convert.toLong(dataFetchRuleId));
            // Rules with no target bills are skipped.
            if (CommonUtils.isNull(targetBillObjs))
                continue;
            List<DynamicObject> billList = new ArrayList<>(100000);
            // One save option is reused for every chunk of this rule.
            OperateOption saveOption = CommonUtils.getOperateOption(false);
            for (DynamicObject billDynObj : targetBillObjs) {
                billList.add(billDynObj);
                // Saves in chunks of 100000. For example, 250000 bills give saves at 100000 and
                // 200000, and the 50000 left over are saved after the loop.
                if (billList.size() % 100000 == 0) {
                    OperationResult saveResult = OperationServiceHelper.executeOperate("save",
                            "occpibc_rebatebasetab",
                            billList.toArray(new DynamicObject[billList.size()]), saveOption);
                    // A message is recorded only when the save failed and no primary key
                    // succeeded, so a partly successful chunk adds nothing.
                    if (!saveResult.isSuccess() && CommonUtils.isNull(saveResult.getSuccessPkIds()))
                        sbStr.append(MessageFormat.format(msg, CommonUtils.getErrDetail(saveResult)));
                    // Clearing resets the size, so the next chunk again flushes at 100000.
                    billList.clear();
                }
            }

            // Saves the final partial chunk. When the count is an exact multiple of 100000, this
            // list is already empty.
            if (!CommonUtils.isNull(billList)) {
                OperationResult saveResult = OperationServiceHelper.executeOperate("save",
                        "occpibc_rebatebasetab",
                        billList.toArray(new DynamicObject[billList.size()]), saveOption);
                if (!saveResult.isSuccess() && CommonUtils.isNull(saveResult.getSuccessPkIds()))
                    sbStr.append(MessageFormat.format(msg, CommonUtils.getErrDetail(saveResult)));
                billList.clear();
            }
        }
        // Failures from all rules are gathered first and thrown together as one exception.
        if (!CommonUtils.isNull(sbStr.toString()))
            throw new KDBizException(sbStr.toString());
    }
}
