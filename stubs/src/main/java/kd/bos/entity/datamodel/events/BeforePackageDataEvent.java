// Stand-in for the Kingdee Cosmic platform's BeforePackageDataEvent: a list's page of rows is about to be shown;
// plug-ins may change the rows' values.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class BeforePackageDataEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final DynamicObjectCollection pageData;

    public BeforePackageDataEvent(Object source, DynamicObjectCollection pageData) {
        super(source);
        this.pageData = pageData;
    }

    public DynamicObjectCollection getPageData() {
        return pageData;
    }
}
