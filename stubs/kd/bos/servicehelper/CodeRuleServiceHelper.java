// 宿主平台（kd.bos）的替身：编码规则，某实体的规则是保存过的 bos_coderule 记录（bizobject = 实体标识，prefix = 前缀）
package kd.bos.servicehelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class CodeRuleServiceHelper {

    private static final Map<Object, AtomicLong> SERIALS = new ConcurrentHashMap<>();

    public static CodeRuleInfo getCodeRule(String entityName, DynamicObject dataEntity, String orgId) {
        DynamicObject rule = ORM.create().queryOne("bos_coderule", new QFilter("bizobject", "=", entityName).toArray());
        return rule == null ? null : new CodeRuleInfo(rule.getPkValue(), rule.getString("prefix"));
    }

    /** 前缀加下一个流水号 */
    public static String getNumber(CodeRuleInfo codeRuleInfo, DynamicObject dataEntity) {
        // Counts from 1 per rule in memory; dataEntity and rule segments go unused, unlike the
        // platform.
        long serial = SERIALS.computeIfAbsent(codeRuleInfo.getId(), id -> new AtomicLong()).incrementAndGet();
        return codeRuleInfo.getPrefix() + serial;
    }
}
