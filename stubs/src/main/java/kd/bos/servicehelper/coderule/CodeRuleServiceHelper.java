// Stand-in for the Kingdee Cosmic platform's CodeRuleServiceHelper: numbering rules are rows of "bos_coderule" in the
// in-memory store (number = entity number, prefix, seriallength, currentserial); a number is the prefix plus the next serial.
package kd.bos.servicehelper.coderule;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class CodeRuleServiceHelper {

    public static final String ENTITY = "bos_coderule";

    public static CodeRuleInfo getCodeRule(String entityNumber, DynamicObject dataEntity, String orgId) {
        java.util.List<DynamicObject> rules = MemoryStore.get().query(ENTITY, new QFilter[] {new QFilter("number", "=", entityNumber)});
        return rules.isEmpty() ? null : new CodeRuleInfo(rules.get(0));
    }

    public static String getNumber(CodeRuleInfo codeRule, DynamicObject dataEntity) {
        return next(codeRule.getRule().getPkValue(), 1)[0];
    }

    /** Numbers for count new rows of the entity, or an empty array when the entity has no numbering rule. */
    public static String[] getBatchNumber(String entityNumber, DynamicObject dataEntity, String orgId, int count) {
        CodeRuleInfo codeRule = getCodeRule(entityNumber, dataEntity, orgId);
        return codeRule == null ? new String[0] : next(codeRule.getRule().getPkValue(), count);
    }

    private static synchronized String[] next(Object rulePk, int count) {
        DynamicObject rule = MemoryStore.get().load(ENTITY, rulePk);
        String prefix = rule.getString("prefix");
        int length = rule.getInt("seriallength");
        long serial = rule.getLong("currentserial");
        String[] numbers = new String[count];
        for (int i = 0; i < count; i++) {
            serial++;
            String text = String.valueOf(serial);
            while (text.length() < length) {
                text = "0" + text;
            }
            numbers[i] = (prefix == null ? "" : prefix) + text;
        }
        rule.set("currentserial", serial);
        MemoryStore.get().save(ENTITY, rule);
        return numbers;
    }
}
