// Stand-in for the Kingdee Cosmic platform's IFilterModel: the saved filter schemes of a form.
package kd.bos.entity.datamodel;

import java.util.List;

import kd.bos.entity.filter.FilterScheme;

public interface IFilterModel {

    void setFormId(String formId);

    List<FilterScheme> getSchemeList();

    FilterScheme load(String id);
}
