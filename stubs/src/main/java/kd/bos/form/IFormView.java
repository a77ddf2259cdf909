// Stand-in for the Kingdee Cosmic platform's IFormView: a shown form, holding its show parameter and its data model.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    /** The number of the entity the form edits. */
    String getEntityId();

    /** Asks the client to redraw the control (field or entry) with that key from the model. */
    void updateView(String key);
}
