// Stand-in for the Kingdee Cosmic platform's form data model (the concrete model the host gives a form).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public class FormDataModel extends AbstractFormDataModel {

    public FormDataModel(String entityNumber) {
        super(entityNumber);
    }

    public FormDataModel(MainEntityType dataEntityType, DynamicObject dataEntity) {
        super(dataEntityType, dataEntity);
    }
}
