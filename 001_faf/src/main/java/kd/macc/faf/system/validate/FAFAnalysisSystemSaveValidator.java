/*
 * Rejects a save when a record's number is not a letter followed by letters, digits or
 * underscores; records created from a template get a shorter length limit.
 */
package kd.macc.faf.system.validate;

import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 *
 * 分析体系保存校验
 *
 */
public class FAFAnalysisSystemSaveValidator extends AbstractValidator {
	@Override
	public void validate() {
		for (ExtendedDataEntity dataEntity : this.dataEntities) {
			validateEntry(dataEntity);
		}
	}

	private void validateEntry(ExtendedDataEntity dataEntity) {
		String number = (String) dataEntity.getValue("number");
		String bytempalte = this.getOption().getVariableValue("bytemplate", "false");
		// The bytemplate option defaults to false, so only the exact string true selects the
		// 17-character rule. For example, an 18-character number passes without the option but
		// fails with it.
		if ("true".equals(bytempalte)) {
			if (!Pattern.matches("^[A-Za-z][A-Za-z0-9_]{0,16}$", number)) {
				this.addErrorMessage(dataEntity, ResManager.loadKDString(
						"按模板新增体系，编号必须由字母、下划线或数字组成，且第一个字符必须为字母，总长度在17个字符以内。",
						"FAFAnalysisSystemSaveValidator_0", "macc-faf-opplugin"));
			}
		} else {
			if (!Pattern.matches("^[A-Za-z][A-Za-z0-9_]{0,18}$", number)) {
				this.addErrorMessage(dataEntity,
						ResManager.loadKDString("编号必须由字母、下划线或数字组成，且第一个字符必须为字母，总长度在19个字符以内。",
								"FAFAnalysisSystemSaveValidator_1", "macc-faf-opplugin"));
			}
		}
	}
}
