// Stand-in for the Qing modeler API's response Row: one result row.
package com.kingdee.bos.qing.modeler.api.response;

public interface Row {

    int size();

    Object get(int index);
}
