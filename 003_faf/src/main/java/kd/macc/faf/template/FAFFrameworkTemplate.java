package kd.macc.faf.template;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.faf.enums.FAFDimensionTypeEnum;

/**
 * 默认分析体系框架模板：预置维度、度量名称、模型与取数方案文本
 */
public class FAFFrameworkTemplate {

    /** 文本类显示字段的数据类型 */
    private static final char TEXT_DATATYPE = '5';

    public static String getName() {
        return ResManager.loadKDString("名称", "FAFFrameworkTemplate_0", "macc-faf-common");
    }

    public static String getNumber() {
        return ResManager.loadKDString("编码", "FAFFrameworkTemplate_1", "macc-faf-common");
    }

    public static String getModelName() {
        return ResManager.loadKDString("默认分析模型", "FAFFrameworkTemplate_2", "macc-faf-common");
    }

    /**
     * 0-4: 本期、期初、期末、本季累计、本年累计；5: 总账凭证取数方案；6: 取数条件说明；7: 总账凭证取数条件（本位币借方-贷方）；
     * 8: 业务凭证取数方案；9: 业务凭证取数条件
     */
    public static String[] newFrameworkByTemplateLocaleString() {
        String desc = ResManager.loadKDString("借方金额-贷方金额", "FAFFrameworkTemplate_8", "macc-faf-common");
        String condition = condition("debitlocal - creditlocal", desc);
        return new String[] {
                ResManager.loadKDString("本期", "FAFFrameworkTemplate_3", "macc-faf-common"),
                ResManager.loadKDString("期初", "FAFFrameworkTemplate_4", "macc-faf-common"),
                ResManager.loadKDString("期末", "FAFFrameworkTemplate_5", "macc-faf-common"),
                ResManager.loadKDString("本季累计", "FAFFrameworkTemplate_6", "macc-faf-common"),
                ResManager.loadKDString("本年累计", "FAFFrameworkTemplate_7", "macc-faf-common"),
                ResManager.loadKDString("总账凭证取数", "FAFFrameworkTemplate_9", "macc-faf-common"),
                desc,
                condition,
                ResManager.loadKDString("业务凭证取数", "FAFFrameworkTemplate_10", "macc-faf-common"),
                condition};
    }

    private static String condition(String expression, String desc) {
        return "{\"items\":[{\"condition\":{\"filterCondition\":{\"filterRow\":[]}},"
                + "\"formula\":{\"expression\":\"" + expression + "\",\"exprDesc\":\"" + desc + "\"}}]}";
    }

    public static Object[] getDimensionFields() {
        return new Object[] {"number", "name", "dimensiontype", "dimensionsource", "typefield", "grouptype", "group_id",
                "isdefault", new Object[] {"fieldnumber", "fieldname", "datatype", "dimensionentryentity"}};
    }

    public static Object[] getMeasureFields() {
        return new Object[] {"id", "number", "name", "measuretype", "aggregationtype", "measure", "dimension",
                "dimensionattr", "dimensionattrnb", "situationtype", "isdefault"};
    }

    public static List<Object[]> getDimensionValuesList() {
        List<Object[]> values = new ArrayList<>();
        values.add(dimension("org", ResManager.loadKDString("组织", "FAFFrameworkTemplate_11", "macc-faf-common"), "bos_org", "", ""));
        values.add(dimension("period", ResManager.loadKDString("会计期间", "FAFFrameworkTemplate_12", "macc-faf-common"), "bd_period", "periodtype", "bd_period_type"));
        values.add(dimension("account", ResManager.loadKDString("会计科目", "FAFFrameworkTemplate_13", "macc-faf-common"), "bd_accountview", "accounttable", "bd_accounttable"));
        values.add(dimension("report_item", ResManager.loadKDString("报表项目", "FAFFrameworkTemplate_14", "macc-faf-common"), null, "", ""));
        values.add(dimension("department", ResManager.loadKDString("部门", "FAFFrameworkTemplate_15", "macc-faf-common"), "bos_adminorg", "", ""));
        values.add(dimension("cost_center", ResManager.loadKDString("成本中心", "FAFFrameworkTemplate_16", "macc-faf-common"), "bos_costcenter", "", ""));
        values.add(dimension("product", ResManager.loadKDString("产品", "FAFFrameworkTemplate_17", "macc-faf-common"), "bd_material", "", ""));
        values.add(dimension("region", ResManager.loadKDString("区域", "FAFFrameworkTemplate_18", "macc-faf-common"), null, "", ""));
        values.add(dimension("channel", ResManager.loadKDString("渠道", "FAFFrameworkTemplate_19", "macc-faf-common"), null, "", ""));
        values.add(dimension("project", ResManager.loadKDString("项目", "FAFFrameworkTemplate_20", "macc-faf-common"), "bd_project", "", ""));
        values.add(dimension("customer", ResManager.loadKDString("客户", "FAFFrameworkTemplate_21", "macc-faf-common"), "bd_customer", "", ""));
        values.add(dimension("supplier", ResManager.loadKDString("供应商", "FAFFrameworkTemplate_22", "macc-faf-common"), "bd_supplier", "", ""));
        values.add(dimension("contract", ResManager.loadKDString("合同", "FAFFrameworkTemplate_23", "macc-faf-common"), null, "", ""));
        values.add(dimension("person", ResManager.loadKDString("人员", "FAFFrameworkTemplate_24", "macc-faf-common"), "bos_user", "", ""));
        return values;
    }

    /**
     * 来源为基础资料的维度取基础资料实体；无来源实体的维度为文本维度
     */
    private static Object[] dimension(String number, String name, String sourceEntity, String typefield, String grouptype) {
        String type = sourceEntity == null ? FAFDimensionTypeEnum.OTHER.getCode() : FAFDimensionTypeEnum.DATABASE.getCode();
        Object source = null;
        if (sourceEntity != null) {
            DynamicObject entity = QueryServiceHelper.queryOne("bos_entityobject", "id", new QFilter("number", "=", sourceEntity).toArray());
            source = entity == null ? null : entity.getString("id");
        }
        Object group = grouptype.isEmpty() ? 0L : getFirstEntityPkId(grouptype);
        Object[] display = sourceEntity == null ? new Object[0] : new Object[] {
                new Object[] {"number", getNumber(), TEXT_DATATYPE}, new Object[] {"name", getName(), TEXT_DATATYPE}};
        return new Object[] {number, name, type, source, typefield, grouptype, group, "1", display};
    }

    public static Object getFirstEntityPkId(String entityName) {
        List<Object> primaryKeys = QueryServiceHelper.queryPrimaryKeys(entityName, new QFilter[0], "id", 1);
        return primaryKeys.isEmpty() ? null : primaryKeys.get(0);
    }
}
