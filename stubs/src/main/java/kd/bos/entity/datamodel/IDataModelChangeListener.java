// Stand-in for the Kingdee Cosmic platform's IDataModelChangeListener: hears the field changes (and added entry rows) of a form's data
// model.
package kd.bos.entity.datamodel;

import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public interface IDataModelChangeListener {

    void propertyChanged(PropertyChangedArgs e);

    /** Rows were added to an entry. */
    default void afterAddRow(AfterAddRowEventArgs e) {
    }
}
