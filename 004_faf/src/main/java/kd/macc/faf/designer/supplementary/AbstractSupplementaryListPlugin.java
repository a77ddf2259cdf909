/*
 * Works out which model a list belongs to and builds that model's business helper lazily. The
 * model id is queried once from the list's bill form id. It is then kept in the page cache under
 * cache_modelid, so later calls in the same page skip the query. The helper is held in a field and
 * created on first use from that id.
 */
package kd.macc.faf.designer.supplementary;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.macc.faf.designer.ModelBusinessServiceHelper;
import kd.macc.faf.designer.model.ModelBusinessDynamic;

public class AbstractSupplementaryListPlugin extends AbstractListPlugin {

    private ModelBusinessDynamic modelBusinessDynamic;


    protected ModelBusinessDynamic getModelBusinessDynamic() {
        if (modelBusinessDynamic == null) {
            modelBusinessDynamic = ModelBusinessDynamic.create(getModelId());
        }
        return modelBusinessDynamic;
    }


    // 模型id按列表对应的单据标识查询，并缓存在页面缓存中
    protected Long getModelId() {
        try {
            String cacheModelid = getPageCache().get("cache_modelid");
            if (StringUtils.isNotBlank(cacheModelid)) {
                return Long.valueOf(cacheModelid);
            }
            String billFormId = ((IListView) getView()).getBillFormId();
            Long modelId = ModelBusinessServiceHelper.queryModelIdByFormId(billFormId);
            getPageCache().put("cache_modelid", modelId.toString());
            return modelId;
        } catch (Exception ex) {
            // Any failure, such as a failed lookup or a cached value that Long.valueOf cannot
            // parse, is rethrown as KDBizException with the original message.
            throw new KDBizException(String.format("throw exception: %s ,modelId not find.", ex.getMessage()));
        }
    }

}
