// Stand-in for the Kingdee Cosmic platform's DevportalUtilProxy: deletes a page (form) with its entity and runtime type.
package kd.bos.devportal.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class DevportalUtilProxy {

    /**
     * Deletes the form with that id (saved here or listed in bos_formmeta), the entity it shows (metadata, listing and
     * runtime type) and its unit relation. Result: "success", and "message" when the form does not exist.
     */
    public Map<String, Object> deletePage(String formId, String bizUnitId, Boolean isExtend, String bizAppId,
                                          String devType, String pageType, String formEntity) {
        Map<String, Object> result = new HashMap<>();
        FormMetadata form = (FormMetadata) MetadataDao.readRuntimeMeta(formId, MetaCategory.Form);
        if (form == null) {
            result.put("success", Boolean.FALSE);
            result.put("message", String.format("页面“%s”不存在。", formId));
            return result;
        }
        String entityId = form.getEntityId() != null ? form.getEntityId() : formId;
        String entityNumber = MetadataDao.getNumberById(entityId);
        MetadataDao.deleteMeta(MetaCategory.Entity, entityId);
        MetadataDao.deleteMeta(MetaCategory.Form, formId);
        if (entityNumber != null) {
            EntityMetadataCache.removeDataEntityType(entityNumber);
        }
        for (DynamicObject rel : MemoryStore.get().query("bos_devportal_unitrelform",
                new QFilter("form", "=", formId).toArray())) {
            MemoryStore.get().delete("bos_devportal_unitrelform", rel.getPkValue());
        }
        result.put("success", Boolean.TRUE);
        return result;
    }
}
