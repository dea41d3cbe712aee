// 宿主平台（kd.bos）的替身：编码规则，来自保存的 bos_coderule 记录
package kd.bos.coderule.api;

public class CodeRuleInfo {

    private final Object id;
    private final String prefix;

    public CodeRuleInfo(Object id, String prefix) {
        this.id = id;
        this.prefix = prefix;
    }

    public Object getId() {
        return id;
    }

    public String getPrefix() {
        return prefix;
    }
}
