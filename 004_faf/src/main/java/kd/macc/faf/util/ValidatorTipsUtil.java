/*
 * Checks whether an analysis model can be used. Checks run in order: the model exists, its version
 * field holds the new-version code, and its data table has been created. The first failing check
 * returns its localized tip, and null means all checks passed.
 */
package kd.macc.faf.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.dataquery.ModelTableHelper;
import kd.macc.faf.designer.model.ModelBusinessDynamic;
import kd.macc.faf.enums.ModelVersionEnum;

public class ValidatorTipsUtil {

	public static String isModelNewVersion(Long analysisModelId) {
		DynamicObject analysisModel = BusinessDataServiceHelper.loadSingleFromCache(analysisModelId,
				"pa_analysismodel");
		if (analysisModel == null) {
			return ResManager.loadKDString("分析模型已不存在，请重新选择。", "ValidatorTipsUtil_0", "macc-faf-formplugin" );
		}

		IDataEntityProperty versionField = analysisModel.getDynamicObjectType().getProperties().get("version");
		// A model type that lacks a version property is treated the same as an old version, so it
		// is sent to upgrade.
		if (versionField == null || !ModelVersionEnum.new_version.getCodeStr().equals(analysisModel.getString("version"))) {
			return ResManager.loadKDString("该分析模型需要升级，请前往分析模型升级页面进行升级后再操作。", "ValidatorTipsUtil_1", "macc-faf-formplugin" );
		}else {
			// The table check runs only for new-version models, so an old model is asked to
			// upgrade before it is asked to build tables.
			ModelBusinessDynamic modelBusinessDynamic = ModelBusinessDynamic.create(analysisModel);
			if (!ModelTableHelper.isTableCreated(modelBusinessDynamic)) {
				return ResManager.loadKDString("该模型还没有数据表，请先建表。", "ValidatorTipsUtil_2", "macc-faf-formplugin" );
			}
		}
		return null;
	}
	
}
