/*
 * Builds lookups for get-value models: a filter over enabled models of one system or of any
 * enabled system, and a model id found by table number.
 */
package kd.macc.faf.designer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class GetValueModelBusinessServiceHelper {
	
	public static QFilter getAllModelQFilter(Object systemPkvalue) {

		QFilter filter = systemPkvalue != null ?
				new QFilter("system", "=", systemPkvalue) :
				new QFilter("system.enable", "=", "1") ;
		filter.and(new QFilter("enable", "=", "1"));
		return filter;
		
	}
	
	
	public static Long queryModelIdByTableNumber(String billFormId) {

		QFilter qFilter = new QFilter("tablenumber", "=", billFormId);

		DynamicObject dynamicObject = QueryServiceHelper.queryOne("faf_getvaluemodel", "id", qFilter.toArray());
		if(dynamicObject != null){
			return dynamicObject.getLong("id");
		}
		// No match is an error rather than a null id.
		throw new KDBizException(String.format(" %s not is getvalue model.",billFormId));
	}


}
