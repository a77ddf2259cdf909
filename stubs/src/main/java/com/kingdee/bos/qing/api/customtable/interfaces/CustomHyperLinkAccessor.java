// Stand-in for Qing's CustomHyperLinkAccessor: a hyperlink from a Qing custom table: the parameters it takes, and the
// jump it makes with their values (context: e.g. "view", the form shown).
package com.kingdee.bos.qing.api.customtable.interfaces;

import java.util.Map;

import com.kingdee.bos.qing.api.customtable.model.CustomHyperParam;

public interface CustomHyperLinkAccessor {

    Map<String, CustomHyperParam> initParams();

    void jump(Map<String, CustomHyperParam> params, Map<String, Object> context);
}
