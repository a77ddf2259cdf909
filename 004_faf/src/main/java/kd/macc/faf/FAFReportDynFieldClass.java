package kd.macc.faf;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.algo.util.Tuple2;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.enums.DimensionNecessityEnum;
import kd.macc.faf.enums.DimensionTypeEnum;
import kd.macc.faf.helper.OrgHelper;
import kd.macc.faf.util.DimensionDyUtil;

/**
 * 按分析模型动态确定过滤字段的报表插件基类：过滤面板上的组织、科目、期间字段引用的资料随所选模型的必要维度而定
 * （记入页面缓存 filterEntity），期间按模型期间维度的类型取期间（基础资料）或日期范围（startdate～enddate），
 * 组织、科目、期间的 F7 只列出模型维度的成员。
 */
public abstract class FAFReportDynFieldClass extends AbstractReportFormPlugin implements BeforeF7SelectListener {

    private static final String FILTER_ENTITY = "filterEntity";

    private final String MODEL;
    private final String ORG;
    private final String ACCOUNT;
    private final String PERIOD;
    private final String DATERANGE;

    private boolean orgNeedAuthority = true;

    private AbstractPeriod<?> currentPeriod;

    /**
     * @param relatedFieldOfModel 关联模型的过滤字段
     * @param ORG 组织字段（可为空）
     * @param ACCOUNT 科目字段（可为空）
     * @param PERIOD 期间字段
     * @param DATERANGE 日期范围控件
     */
    public FAFReportDynFieldClass(String relatedFieldOfModel, String ORG, String ACCOUNT, String PERIOD, String DATERANGE) {
        this.MODEL = relatedFieldOfModel;
        this.ORG = ORG;
        this.ACCOUNT = ACCOUNT;
        this.PERIOD = PERIOD;
        this.DATERANGE = DATERANGE;
    }

    public String getMODEL() {
        return MODEL;
    }

    /** 过滤面板所选模型的主键 */
    public Long getModelPkID() {
        Object model = this.getModel().getValue(MODEL);
        return model instanceof DynamicObject ? (Long) ((DynamicObject) model).getPkValue() : null;
    }

    public void setOrgNeedAuthority(boolean orgNeedAuthority) {
        this.orgNeedAuthority = orgNeedAuthority;
    }

    /** 带参数打开（联查）时不加载默认过滤方案 */
    public boolean isNotLoadDefaultScheme() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        return parameter instanceof ReportShowParameter && ((ReportShowParameter) parameter).isLinkQuery()
                || !parameter.getCustomParams().isEmpty();
    }

    @Override
    public void registerListener(java.util.EventObject e) {
        super.registerListener(e);
        for (String key : new String[] {ORG, ACCOUNT, PERIOD}) {
            if (key != null && this.getView().getControl(key) instanceof BasedataEdit) {
                ((BasedataEdit) this.getView().getControl(key)).addBeforeF7SelectListener(this);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (MODEL.equals(e.getProperty().getName())) {
            Long modelId = getModelPkID();
            if (modelId != null) {
                getFilter(modelId, null);
                DimensionTypeEnum periodType = DimensionDyUtil.getDimensionTypeCodeFromNess(modelId, DimensionNecessityEnum.PERIOD);
                buildPeriod(periodType == null ? DimensionTypeEnum.DATABASE : periodType);
            }
        }
    }

    /**
     * 按模型的组织、科目、期间维度确定过滤字段引用的资料，注册到过滤面板并记入页面缓存
     *
     * @param modelId 分析模型
     * @param schemeTypes 过滤方案中记下的资料（优先于模型的）
     * @return 过滤字段 -> 资料编码
     */
    public Map<String, String> getFilter(long modelId, Map<String, String> schemeTypes) {
        Map<String, String> filterEntity = new LinkedHashMap<>(4);
        Map<String, DynamicObject> dimensions = necessityDimensions(modelId);
        putEntity(filterEntity, ORG, dimensions.get(ORG));
        putEntity(filterEntity, ACCOUNT, dimensions.get(ACCOUNT));
        putEntity(filterEntity, PERIOD, dimensions.get(PERIOD));
        if (schemeTypes != null) {
            filterEntity.putAll(schemeTypes);
        }
        this.getPageCache().put(FILTER_ENTITY, SerializationUtils.serializeToBase64(new HashMap<>(filterEntity)));
        registDynamicProps(this.getModel().getDataEntityType(), filterEntity);
        return filterEntity;
    }

    private static void putEntity(Map<String, String> filterEntity, String field, DynamicObject dimension) {
        if (field == null || dimension == null) {
            return;
        }
        Tuple2<String, QFilter[]> source = DimensionDyUtil.getDimensionSourceNumberFromDimension(dimension);
        if (source != null && source.t1 != null) {
            filterEntity.put(field, source.t1);
        }
    }

    /** 过滤字段 -> 模型的必要维度 */
    private Map<String, DynamicObject> necessityDimensions(long modelId) {
        Map<String, DynamicObject> dimensions = new HashMap<>(4);
        DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache(modelId, "pa_analysismodel");
        if (model == null) {
            return dimensions;
        }
        for (DynamicObject row : model.getDynamicObjectCollection("dimension_entry")) {
            String necessity = row.getString("necessity_dim");
            DynamicObject dimension = row.getDynamicObject("dimension");
            if (DimensionNecessityEnum.ORG.getCode().equals(necessity) && ORG != null) {
                dimensions.put(ORG, dimension);
            } else if (DimensionNecessityEnum.ACCOUNT.getCode().equals(necessity) && ACCOUNT != null) {
                dimensions.put(ACCOUNT, dimension);
            } else if (DimensionNecessityEnum.PERIOD.getCode().equals(necessity) && PERIOD != null) {
                dimensions.put(PERIOD, dimension);
            }
        }
        return dimensions;
    }

    /** 按页面缓存中记下的资料注册过滤字段 */
    public void registDynamicProps(MainEntityType entityType) {
        String cached = this.getPageCache().get(FILTER_ENTITY);
        if (cached != null) {
            Map<String, String> filterEntity = SerializationUtils.deSerializeFromBase64(cached);
            registDynamicProps(entityType, filterEntity);
        }
    }

    /** 过滤字段改为引用给定资料 */
    public void registDynamicProps(MainEntityType entityType, Map<String, String> filterEntity) {
        for (Map.Entry<String, String> entry : filterEntity.entrySet()) {
            IDataEntityProperty property = entityType.getProperties().get(entry.getKey());
            if (property instanceof MulBasedataProp) {
                ((MulBasedataProp) property).setBaseEntityId(entry.getValue());
            } else if (property instanceof BasedataProp) {
                ((BasedataProp) property).setBaseEntityId(entry.getValue());
            } else {
                if (property != null) {
                    entityType.getProperties().remove(property);
                }
                BasedataProp prop = new BasedataProp(entry.getKey(), EntityMetadataCache.getDataEntityType(entry.getValue()));
                prop.setBaseEntityId(entry.getValue());
                entityType.addProperty(prop);
            }
        }
    }

    /** 按期间维度类型切换期间过滤：日期取日期范围，其余取期间 */
    public void buildPeriod(DimensionTypeEnum periodType) {
        if (periodType == DimensionTypeEnum.DATE) {
            currentPeriod = new DateRangePeriod();
        } else {
            currentPeriod = new BasedataPeriod();
        }
        this.getView().setVisible(periodType != DimensionTypeEnum.DATE, PERIOD);
        this.getView().setVisible(periodType == DimensionTypeEnum.DATE, DATERANGE);
    }

    public AbstractPeriod<?> getCurrentDimensionType() {
        if (currentPeriod == null) {
            Long modelId = getModelPkID();
            DimensionTypeEnum periodType = modelId == null ? null
                    : DimensionDyUtil.getDimensionTypeCodeFromNess(modelId, DimensionNecessityEnum.PERIOD);
            currentPeriod = periodType == DimensionTypeEnum.DATE ? new DateRangePeriod() : new BasedataPeriod();
        }
        return currentPeriod;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        if (!fieldKey.equals(ORG) && !fieldKey.equals(ACCOUNT) && !fieldKey.equals(PERIOD)) {
            return;
        }
        Map<String, QFilter[]> map = new HashMap<>(4);
        Long modelId = getModelPkID();
        if (modelId != null) {
            DynamicObject dimension = necessityDimensions(modelId).get(fieldKey);
            Tuple2<String, QFilter[]> source = dimension == null ? null : DimensionDyUtil.getDimensionSourceNumberFromDimension(dimension);
            QFilter[] filters = source == null || source.t2 == null ? new QFilter[0] : source.t2;
            if (fieldKey.equals(ORG) && orgNeedAuthority) {
                OrgHelper.PermOrgResult permOrgs = OrgHelper.getPermOrgSet(this.getView().getEntityId(), "faf");
                if (!permOrgs.hasAllOrgPerm()) {
                    filters = org.apache.commons.lang3.ArrayUtils.add(filters, new QFilter("id", "in", permOrgs.getPermOrgs()));
                }
            }
            map.put(fieldKey, filters);
        }
        beforeSelectPeriodOrOrgOrAccount(fieldKey, map, evt);
    }

    /** 组织、科目、期间的 F7：只列出模型该维度的成员 */
    public void beforeSelectPeriodOrOrgOrAccount(String fieldKey, Map<String, QFilter[]> map, BeforeF7SelectEvent evt) {
        QFilter[] qFilters = map.get(fieldKey);
        if (qFilters != null && evt.getFormShowParameter() instanceof ListShowParameter) {
            for (QFilter qFilter : qFilters) {
                ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters().add(qFilter);
            }
        }
    }

    /**
     * 期间过滤
     *
     * @param <T> 期间值：期间主键，或日期范围
     */
    public abstract static class AbstractPeriod<T> {

        public abstract T getValue();

        public abstract boolean isMustInput();

        public abstract String getControlName();

        /** 模型期间维度字段上的过滤条件 */
        public abstract QFilter getQFilter(String periodField);

        /** 查询条件中期间的显示 */
        public abstract String getQFilterShowMessage();
    }

    /** 期间（基础资料）：值为所选期间的主键 */
    private class BasedataPeriod extends AbstractPeriod<Long> {

        @Override
        public Long getValue() {
            Object period = getModel().getValue(PERIOD);
            return period instanceof DynamicObject ? (Long) ((DynamicObject) period).getPkValue() : null;
        }

        @Override
        public boolean isMustInput() {
            return true;
        }

        @Override
        public String getControlName() {
            return ResManager.loadKDString("期间", "FAFReportDynFieldClass_0", "macc-faf-formplugin");
        }

        @Override
        public QFilter getQFilter(String periodField) {
            return new QFilter(periodField, "=", getValue());
        }

        @Override
        public String getQFilterShowMessage() {
            Object period = getModel().getValue(PERIOD);
            return period instanceof DynamicObject ? ((DynamicObject) period).getString("name") : "";
        }
    }

    /** 日期范围：值为（开始日期，结束日期） */
    private class DateRangePeriod extends AbstractPeriod<Tuple2<Date, Date>> {

        @Override
        public Tuple2<Date, Date> getValue() {
            Date start = (Date) getModel().getValue("startdate");
            Date end = (Date) getModel().getValue("enddate");
            return start == null || end == null ? null : new Tuple2<>(start, end);
        }

        @Override
        public boolean isMustInput() {
            return true;
        }

        @Override
        public String getControlName() {
            return ResManager.loadKDString("日期范围", "FAFReportDynFieldClass_1", "macc-faf-formplugin");
        }

        @Override
        public QFilter getQFilter(String periodField) {
            Tuple2<Date, Date> range = getValue();
            return new QFilter(periodField, ">=", range.t1).and(new QFilter(periodField, "<=", range.t2));
        }

        @Override
        public String getQFilterShowMessage() {
            Tuple2<Date, Date> range = getValue();
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            return range == null ? "" : format.format(range.t1) + "~" + format.format(range.t2);
        }
    }
}
