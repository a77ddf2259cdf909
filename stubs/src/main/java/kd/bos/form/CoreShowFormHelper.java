// Stand-in for the Kingdee Cosmic platform's CoreShowFormHelper: builds the show parameter of a list to pick rows in.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class CoreShowFormHelper {

    /** A look-up list (F7) of the entity with that layout id, picking one row or several. */
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(formId);
        parameter.setLookUp(true);
        parameter.setMultiSelect(isMultiSelect);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }
}
