// Stand-in for the Kingdee Cosmic platform's CodeRuleInfo: a numbering rule of an entity (prefix + serial number).
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleInfo {

    private final DynamicObject rule;

    public CodeRuleInfo(DynamicObject rule) {
        this.rule = rule;
    }

    public DynamicObject getRule() {
        return rule;
    }
}
