// Stand-in for the Kingdee Cosmic platform's DataEntityPropertyCollection: properties in order, found by name.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {

    public IDataEntityProperty get(String name) {
        for (IDataEntityProperty p : this) {
            if (p.getName().equals(name)) {
                return p;
            }
        }
        return null;
    }

    public boolean containsKey(String name) {
        return get(name) != null;
    }
}
