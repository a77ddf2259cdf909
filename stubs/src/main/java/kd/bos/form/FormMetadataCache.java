// Stand-in for the Kingdee Cosmic platform's FormMetadataCache: a form's configuration read from its entity's metadata
// (the caption is the entity's display name, or the form number when the entity has none).
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class FormMetadataCache {

    public static FormConfig getFormConfig(String formId) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
        LocaleString caption = type == null ? null : type.getDisplayName();
        if (caption == null || caption.getLocaleValue() == null) {
            caption = new LocaleString(formId);
        }
        return new FormConfig(caption);
    }
}
