/*
 * Creates, republishes and deletes the table and list metadata of one analysis model. save gets a
 * MetaDesigner from the model and sets all model columns on it. It then adds four system fields,
 * lays out the list view and submits everything for the model's database type. It returns the
 * designer's lazy-task flag, and any failure is rethrown as a business exception. saveTableChange
 * reruns save only when the model already has a view table number, and delete drops the table only
 * when it exists.
 */
package kd.macc.faf.designer.model;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.util.DevportalUtilProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.faf.common.FAFUtils;
import kd.macc.faf.designer.enums.FieldLang;
import kd.macc.faf.designer.enums.OperationLang;
import kd.macc.faf.designer.meta.ColumnProp;
import kd.macc.faf.designer.meta.MetaDesigner;
import kd.macc.faf.designer.meta.MetaUtil;

/**
 * 分析模型元数据设计器
 */
public class IndexModelMetaDesigner {
	private static final Log logger = LogFactory.getLog(IndexModelMetaDesigner.class);

	private final IndexModelBusinessDynamic indexModel;
	@SuppressWarnings("unused")
	private final DevportalUtilProxy devportalUtilProxy = new DevportalUtilProxy();

	/**
	 * Accepts either an already wrapped model or a raw object, which it wraps through
	 * IndexModelBusinessDynamic.create.
	 */
	private IndexModelMetaDesigner(Object indexModel) {
		if (indexModel instanceof IndexModelBusinessDynamic) {
			this.indexModel = (IndexModelBusinessDynamic) indexModel;
		} else {
			this.indexModel = IndexModelBusinessDynamic.create(indexModel);
		}
	}

	/**
	 * 创建元数据设计时模型
	 *
	 * @param object 分析模型实体动态对象
	 * @return 元数据设计时模型
	 */
	public static IndexModelMetaDesigner create(Object object) {
		return new IndexModelMetaDesigner(object);
	}

	/**
	 * 提交元数据
	 * 
	 * @return 是否为延迟任务
	 */
	public boolean save() {
		try {
			MetaDesigner metaDesigner = indexModel.createMetaDesigner();
			// Columns are registered before the system fields and the list layout, and the list
			// step later refers to both by key.
			metaDesigner.setColumnProp(indexModel.getAllColumn());

			// 添加系统字段
			addCommonSysFields(metaDesigner);

			// 创建列表
			buildListMeta(metaDesigner);

			// 提交元数据
			metaDesigner.save(indexModel.getDataBaseType());

			return metaDesigner.isLazyTask();
		} catch (Exception ex) {
			// Every exception is wrapped here, including those thrown by the metadata submission.
			throw FAFUtils.bizExption("designer: index model save.", ex);
		}
	}

	/**
	 * 已发布过的，则更新表，重新发布
	 */
	public boolean saveTableChange() {
		// A blank view table number means the model has not been published. In that case nothing
		// is saved and false is returned.
		if (StringUtils.isNotBlank(indexModel.getTableNumberView())) {
			return save();
		}
		return false;
	}

	/**
	 * 删除元数据
	 */
	public void delete() {
		if (indexModel.exsitTable()) { //如果表存在
			MetaUtil.deleteTable(indexModel.getDataBaseType(), indexModel.getTableNumber());
		}
	}

	/**
	 * 创建列表元数据
	 *
	 * @param designer {@link MetaDesigner 表单设计时模型}
	 */
	private void buildListMeta(MetaDesigner designer) {
		/*
		 * 列表标题：表名（数据库类型）
		 */
		designer.initListContainerAp(
				MetaUtil.toLocaleString(
						new LocaleString(
								String.format("%1$s（%2$s）",
										indexModel.geTableName(),
										indexModel.getDataBaseType().getText())
						)));

		designer.createIndex();

		designer.addFilterGridViewAp(indexModel.getOrgField().getNumber(), true, false); //过滤框-维度：核算组织

		String periodEntityId = indexModel.getPeriodField().getBaseEntityNumber();

		// The period filter is added only when the period dimension points to bd_period or
		// pa_analysisperiod. Any other period source gets no period filter box.
		if("bd_period".equals(periodEntityId) || "pa_analysisperiod".equals(periodEntityId)) { //期间维度：参照基础资料/分析模型=>弱过滤
			designer.addFilterGridViewAp(indexModel.getPeriodField().getNumber(), false, true);   //设置过滤框
		}

		List<ColumnProp> props = indexModel.getAllColumn();
		for (ColumnProp prop : props) {//一些维度
			// Only DimensionProp columns get a scheme filter. Columns of other kinds are just
			// added to the list below.
			if (prop instanceof DimensionProp) {
				designer.addSchemeFilterViewAp(prop.getKey()); //过滤框-方案编号-维度
			}
		}
		//所有列加入列表
		List<ColumnProp> allColumn = indexModel.getAllColumn();
		// Model columns go into the list first. Three of the four system fields from
		// addCommonSysFields follow them, and createstamp is added as a field but never listed.
		for (ColumnProp columnProp : allColumn) {
			designer.addFieldToList(columnProp.getKey());//维度、指标，以及其他的
		}

		/*
		 * 系统字段名列入到表格中去
		 */
		designer.addFieldToList(FieldLang.index_pk.name());
		designer.addFieldToList(FieldLang.index_valuetype.name());
		designer.addFieldToList(FieldLang.index_value.name());

		/*
		 * 添加列表操作
		 */
		designer.addBarItemApToList(OperationLang.refresh);
		designer.addBarItemApToList(OperationLang.btn_close);
	}

	/**
	 * 增加常用系统字段
	 *
	 * @param designer 表单设计时模型
	 */
	private void addCommonSysFields(MetaDesigner designer) {
		designer.addSysField(FieldLang.index_pk.createField());
		designer.addSysField(FieldLang.index_valuetype.createField());
		designer.addSysField(FieldLang.index_value.createField());
		designer.addSysField(FieldLang.createstamp.createField());
	}
}
