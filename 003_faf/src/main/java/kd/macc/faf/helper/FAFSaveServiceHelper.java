/*
 * Builds a full analysis framework from a template for one system record, inside a single
 * transaction. It checks that the record's number and name are unique, saves the record, and then
 * saves dimensions, measures, one multidimensional model and two data-sync schemas. Each later
 * step links to keys made by earlier steps: dimension keys come from a number-to-key map, and
 * measure and model ids are reserved up front. Any failure marks the transaction for rollback and
 * is rethrown as a KDBizException with its own error code. validNumberAndName is public and can
 * also be called on its own.
 */
package kd.macc.faf.helper;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.faf.designer.enums.DataBaseType;
import kd.macc.faf.template.FAFDynamicObjectTemplate;
import kd.macc.faf.template.FAFFrameworkTemplate;

public class FAFSaveServiceHelper {

	private static final Log logger = LogFactory.getLog(FAFSaveServiceHelper.class);

	public static Map<String, Object> newFrameworkByTemplate(DynamicObject dataEntity, String frameworkTemplate) {
		// The record's primary key becomes the "system" reference on every child row and is part
		// of the transaction name, so a null key is rejected before anything is read or saved.
		final Object system = dataEntity.getPkValue();
		if (system == null) {
			throw new KDBizException("pkvalue is null.");
		}

		// The model id is created here so it can be written both into the model row and into each
		// sync schema's "analysismodel" field.
		final long models = DB.genGlobalLongId();
		final String modelName = FAFFrameworkTemplate.getModelName();
		final String name = FAFFrameworkTemplate.getName();
		final String tablenumber = "dyn" + dataEntity.getString("number");

		// When no business application is set, both sync schemas store null for "bizapp".
		DynamicObject bizApp = ((DynamicObject) dataEntity.get("modulerange"));
		// Indexes 0 to 9 of this array are read below, so a shorter array throws inside the try
		// block and the transaction is rolled back.
		String[] localeStrings = FAFFrameworkTemplate.newFrameworkByTemplateLocaleString();

		// Try-with-resources closes the handle after either commit or markRollback.
		try (final TXHandle tx = TX.required("system_" + dataEntity.getPkValue())) {
			try {
				// 判断编码，名称是否存在
				validNumberAndName(dataEntity);
				// 保存分析系统数据
				SaveServiceHelper.save(new DynamicObject[] { dataEntity });
				
				// 保存维度
				final DynamicObject[] dimension = FAFDynamicObjectTemplate.create("pa_dimension")
						.propsCommon().put("system", system).put("systemsource", "0")
						.template().setFields(FAFFrameworkTemplate.getDimensionFields())
						.addValuesList(FAFFrameworkTemplate.getDimensionValuesList())
						.finish().getDynamicObjects();

				SaveServiceHelper.save(dimension);
				// Maps each saved dimension's number to its key so the model and schema entries
				// can refer to dimensions by number. Collectors.toMap throws on duplicate numbers
				// or null keys; that exception reaches the generic catch and rolls everything
				// back.
				Map<Object, Object> dimensionPkMap = Arrays.stream(dimension)
						.collect(Collectors.toMap(dy -> dy.get("number"), DynamicObject::getPkValue));

				// Both derived measures group along this dimension; it is null if the template has
				// no "period" dimension.
				Object periodDimension = dimensionPkMap.get("period");

				// Five ids are reserved so the two derived rows can name measureIds[0] as their
				// source within the same batch. For example, quarter_to_date is kind '2', built
				// from current_period and grouped by "periodyear,periodquarter", while
				// year_to_date groups by "periodyear" only.
				final long[] measureIds = DB.genGlobalLongIds(5);
				final DynamicObject[] measure = FAFDynamicObjectTemplate.create("pa_measure").propsCommon().put("system", system)
						.put("systemsource", "0").put("precision", 2)
						.template().setFields(FAFFrameworkTemplate.getMeasureFields())
						.addValues(new Object[] { measureIds[0], "current_period", localeStrings[0], '1', ' ', 0, 0,
								' ', ' ', '0', '1' })
						.addValues(new Object[] { measureIds[1], "beginning_balance", localeStrings[1], '1', ' ', 0, 0,
								' ', ' ', '0', '1' })
						.addValues(new Object[] { measureIds[2], "ending_balance", localeStrings[2], '1', ' ', 0, 0,
								' ', ' ', '0', '1' })
						.addValues(new Object[] { measureIds[3], "quarter_to_date", localeStrings[3], '2', '1',
								measureIds[0], periodDimension,
								ResManager.loadKDString("会计年度,会计季度", "FAFSaveServiceHelper_0", "macc-faf-common",
										new Object[0]),
								"periodyear,periodquarter", '0', '1' })
						.addValues(new Object[] { measureIds[4], "year_to_date", localeStrings[4], '2', '1',
								measureIds[0], periodDimension,
								ResManager.loadKDString("会计年度", "FAFSaveServiceHelper_1", "macc-faf-common",
										new Object[0]),
								"periodyear", '0', '1' })
						.finish().getDynamicObjects();

				SaveServiceHelper.save(measure);

				// 保存多维模型
				final DynamicObject[] analysismodel = FAFDynamicObjectTemplate.create("pa_analysismodel").propsCommon()
						.put("analysis_system", system)
						.template()
						.setFields(new Object[] { "id", "number", "name", "description", "databasetype", "version",
								"periodtype", new Object[] { "dimension", "field_name", "field_number_tag",
										"necessity_dim", "dimension_entry" },
								new Object[] { "measure", "measure_fieldname", "measure_fieldnumber",
										"measure_entry" } })
						.addValues(new Object[] { models, "analysis_model", modelName, "",
								DataBaseType.DEFAULT.getCode(), "1", FAFFrameworkTemplate.getFirstEntityPkId("bd_period_type"),
								new Object[] { new Object[] { dimensionPkMap.get("org"), name, "name", '0' },
										new Object[] { dimensionPkMap.get("period"), name, "name", '1' },
										new Object[] { dimensionPkMap.get("account"), name, "name", '2' },
										new Object[] { dimensionPkMap.get("report_item"), name, "name", ' ' },
										new Object[] { dimensionPkMap.get("department"), name, "name", ' ' },
										new Object[] { dimensionPkMap.get("cost_center"), name, "name", ' ' },
										new Object[] { dimensionPkMap.get("product"), name, "name", ' ' },
										new Object[] { dimensionPkMap.get("region"), name, "name", ' ' },
										new Object[] { dimensionPkMap.get("channel"), name, "name", ' ' },
										new Object[] { dimensionPkMap.get("project"), name, "name", ' ' },
										new Object[] { dimensionPkMap.get("customer"), name, "name", ' ' },
										new Object[] { dimensionPkMap.get("supplier"), name, "name", ' ' },
										new Object[] { dimensionPkMap.get("contract"), name, "name", ' ' },
										new Object[] { dimensionPkMap.get("person"), name, "name", ' ' } },
								new Object[] { new Object[] { measureIds[0], name, "name" },
										new Object[] { measureIds[4], name, "name" } } })
						.finish().getDynamicObjects();

				// The model lists 14 dimensions. Only org, period and account get the marks '0',
				// '1' and '2'; all others get a blank. Of the five measures, only current_period
				// and year_to_date are linked.
				SaveServiceHelper.save(analysismodel);

				// Both schemas point at the new model through models. The voucher schema maps 7
				// dimensions, mostly to blank fields, and the bizvoucher schema maps all 14. Each
				// schema sets a select type and condition on current_period only and leaves
				// year_to_date blank.
				final DynamicObject[] syncdataschema = FAFDynamicObjectTemplate.create("pa_syncdataschema").propsCommon()
						.put("model", system)
						.template()
						.setFields(new Object[] { "number", "name", "analysismodel", "bizapp", "datasource",
								"description",
								new Object[] { "dimension", "dimensionfield", "dimensionmapentry" },
								new Object[] { "measure", "selecttype", "conditiondesc", "condition_tag",
										"measuremapentry" } })
						.addValues(new Object[] { "data_acquisition_voucher", localeStrings[5],
								models, bizApp != null ? bizApp.getString("id") : null, // 业务应用
								1423052060147907584L, /* 数据源 */
								" ",
								new Object[] { new Object[] { dimensionPkMap.get("org"), "org" },
										new Object[] { dimensionPkMap.get("period"), "period" },
										new Object[] { dimensionPkMap.get("account"), "entries.account" },
										new Object[] { dimensionPkMap.get("report_item"), ' ' },
										new Object[] { dimensionPkMap.get("department"), ' ' },
										new Object[] { dimensionPkMap.get("cost_center"), ' ' },
										new Object[] { dimensionPkMap.get("product"), ' ' } },
								new Object[] { new Object[] { measureIds[0], '1', localeStrings[6],
										localeStrings[7] },
										new Object[] { measureIds[4], ' ', ' ', ' ' } } })
						.addValues(new Object[] { "data_acquisition_bizvoucher", localeStrings[8],
								models, bizApp != null ? bizApp.getString("id") : null, // 业务应用
								1423050123931351040L, /* 数据源 */
								" ",
								new Object[] { new Object[] { dimensionPkMap.get("org"), "org" },
										new Object[] { dimensionPkMap.get("period"), "period" },
										new Object[] { dimensionPkMap.get("account"), "entryentity.account" },
										new Object[] { dimensionPkMap.get("report_item"), " " },
										new Object[] { dimensionPkMap.get("department"), " " },
										new Object[] { dimensionPkMap.get("cost_center"), "dim_b000025" },
										new Object[] { dimensionPkMap.get("product"), " " },
										new Object[] { dimensionPkMap.get("region"), " " },
										new Object[] { dimensionPkMap.get("channel"), " " },
										new Object[] { dimensionPkMap.get("project"), "dim_b000008" },
										new Object[] { dimensionPkMap.get("customer"), "dim_b000013" },
										new Object[] { dimensionPkMap.get("supplier"), "dim_b000012" },
										new Object[] { dimensionPkMap.get("contract"), " " },
										new Object[] { dimensionPkMap.get("person"), "entryentity.assgrp_f000010" } },
								new Object[] { new Object[] { measureIds[0], '1', localeStrings[6],
										localeStrings[9] },
										new Object[] { measureIds[4], ' ', ' ', ' ' } } })
						.finish().getDynamicObjects();

				SaveServiceHelper.save(syncdataschema);

				// Commit runs only after all five saves succeed, so a partly built framework is
				// never committed.
				tx.commit();
			} catch (KDBizException biz) {
				// Business errors, including the uniqueness checks, keep their message but are
				// rethrown under code newFrameworkByTemplate_02.
				tx.markRollback();
				throw new KDBizException(new ErrorCode("newFrameworkByTemplate_02", biz.getMessage()),
						new Object[0]);

			} catch (Exception e) {
				tx.markRollback();
				// Any other exception's message is wrapped in the localized "create by template
				// failed" text under code newFrameworkByTemplate_03.
				throw new KDBizException(new ErrorCode("newFrameworkByTemplate_03", String.format(ResManager.loadKDString("按模板创建分析体系失败：%s", "FAFSaveServiceHelper_2", "macc-faf-common", new Object[0]), e.getMessage())),
						new Object[0]);
			}
		}
		// A successful run returns null, so callers learn of success only because no exception is
		// thrown.
		return null;

	}
	
	/**
	 * Queries the record's own entity type for any row with the same number, then any row with the
	 * same name. The number is checked first, so if both clash, only the number error is reported.
	 */
	public static void validNumberAndName(DynamicObject dataEntity) {
		String number = dataEntity.getString("number");
		boolean existNumber = QueryServiceHelper.exists(dataEntity.getDataEntityType().getName(),
				new QFilter("number", "=", number).toArray());
		if (existNumber) {
			throw new KDBizException(String.format(ResManager.loadKDString("“编号” （%s） 已存在，请输入其他值。", "FAFSaveServiceHelper_3", "macc-faf-common", new Object[0]), number));
		}
		String name = dataEntity.getString("name");
		boolean existName = QueryServiceHelper.exists(dataEntity.getDataEntityType().getName(),
				new QFilter("name", "=", name).toArray());
		if (existName) {
			throw new KDBizException(String.format(ResManager.loadKDString("“名称”（%s ） 已存在，请输入其他值。", "FAFSaveServiceHelper_4", "macc-faf-common", new Object[0]), name));
		}
	}

}
