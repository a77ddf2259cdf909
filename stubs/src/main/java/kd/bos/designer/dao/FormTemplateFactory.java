// Stand-in for the Kingdee Cosmic platform's FormTemplateFactory: makes a new, empty form and entity from a template
// ("BaseFormModel": a base-data form whose root entity is a BaseEntity).
package kd.bos.designer.dao;

import kd.bos.db.DB;
import kd.bos.metadata.entity.BaseEntity;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.form.BasedataFormAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;

public class FormTemplateFactory {

    public static IFormTemplate createTemplate(String modelType) {
        FormMetadata form = new FormMetadata();
        form.setId(DB.genStringId("t_meta_formdesign"));
        form.setModelType(modelType);
        boolean baseData = "BaseFormModel".equals(modelType);
        FormAp root = baseData ? new BasedataFormAp() : new FormAp();
        root.setId(form.getId());
        root.setKey(modelType.toLowerCase());
        form.getItems().add(root);

        EntityMetadata entity = new EntityMetadata();
        entity.setId(form.getId());
        MainEntity rootEntity = baseData ? new BaseEntity() : new MainEntity();
        rootEntity.setId(form.getId());
        entity.getItems().add(rootEntity);
        return new IFormTemplate() {
            @Override
            public FormMetadata getFormMetadata() {
                return form;
            }

            @Override
            public EntityMetadata getEntityMetadata() {
                return entity;
            }
        };
    }
}
