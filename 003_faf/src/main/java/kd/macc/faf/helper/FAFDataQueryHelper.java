/*
 * Turns a dimension record into an optional filter for its F7 selection list, chosen by dimension
 * type. The result is null when the type has no rule or the needed fields are missing.
 */
package kd.macc.faf.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.macc.faf.enums.DimensionTypeEnum;

import org.apache.commons.lang3.StringUtils;

public class FAFDataQueryHelper {


	public static QFilter getDimensionF7SelectQFilter(DynamicObject dimension) {
		QFilter f7SelectQFilter = null;
		DimensionTypeEnum dimensionTypeEnum = DimensionTypeEnum.getEnum(dimension.getString("dimensiontype"));
		// Switching on a null enum throws NullPointerException, so an unrecognized dimensiontype
		// must map to a constant to reach the default branch.
		switch (dimensionTypeEnum) {
			case DATABASE:
				String typeField = dimension.getString("typefield");
				Object groupId = dimension.get("group_id");
				if (StringUtils.isNotEmpty(typeField) && groupId != null) {
					// For example, a period dimension from FAFAnasystemSettingHelper has typefield
					// periodtype and group_id set to the first bd_period_type id, which gives the
					// filter periodtype = that id.
					f7SelectQFilter = new QFilter(typeField, QCP.equals, groupId);
				}
				break;
			case ASSISTANTDATA:
				DynamicObject assistantSource = dimension.getDynamicObject("assistantsource");
				if (assistantSource != null) {
					// Limits assistant data to rows whose group equals the id of the dimension's
					// assistantsource.
					f7SelectQFilter = new QFilter("group", QCP.equals, assistantSource.getLong("id"));
				}
				break;
			default:
				break;
		}
		return f7SelectQFilter;
	}


}
