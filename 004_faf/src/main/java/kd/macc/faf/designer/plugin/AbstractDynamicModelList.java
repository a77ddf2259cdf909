/*
 * Base list plugin that resolves the model behind the current list and keeps it for reuse. The
 * model id is read from the page cache key cache_modelid. On first use, it is looked up by the
 * list's bill form id instead and then cached. The model object is built once per plugin instance
 * from that id.
 */
package kd.macc.faf.designer.plugin;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.macc.faf.designer.ModelBusinessServiceHelper;
import kd.macc.faf.designer.model.ModelBusinessDynamic;

/**
 * 基于动态模型 动态主题列表基类
 */
public class AbstractDynamicModelList extends AbstractListPlugin {

    private ModelBusinessDynamic modelBusinessDynamic;

    protected ModelBusinessDynamic getModelBusinessDynamic() {
        if (this.modelBusinessDynamic == null) {
            this.modelBusinessDynamic = ModelBusinessDynamic.create(getModelId());
        }
        return this.modelBusinessDynamic;
    }

    protected Long getModelId() {

        try {
            String cacheModelid = getPageCache().get("cache_modelid");
            if(StringUtils.isNotBlank(cacheModelid)) {
                return Long.valueOf(cacheModelid);
            } else {
                String billFormId = ((IListView) getView()).getBillFormId();
                Long modelId = ModelBusinessServiceHelper.queryModelIdByFormId(billFormId);
                getPageCache().put("cache_modelid", modelId.toString());
                return modelId;
            }
        } catch (Exception ex) {
            // Any failure, including a lookup that returns null and then fails at toString,
            // surfaces as a KDBizException carrying the original message.
            throw new KDBizException(String.format("throw exception: %s ,modelId not find.", ex.getMessage()));
        }


    }
}
