package kd.macc.faf.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.exception.KDBizException;

/**
 * 过滤条件转脚本表达式
 * <p>
 * 将实体上的过滤条件（FilterCondition）转换为 ScriptEngine 可执行的布尔表达式及其中文描述：
 * 每一行转换为 FAFFormulaFunctions 中的一个函数调用，如 equalsTo(org, "100")，
 * 行与行之间按逻辑（"0" 并且 / "1" 或者）以 && / || 连接，并保留行上的括号。
 * 分录字段按实体结构补全分录前缀（如 debitlocal -> entryentity.debitlocal），与 CalculateCondition 解析出的字段名一致。
 * 没有过滤行时表达式为 true。
 */
public class ScriptBuilder {

    private static final String LOGIC_OR = "1";

    private final MainEntityType entityType;
    private final FilterCondition filterCondition;

    public ScriptBuilder(MainEntityType entityType, FilterCondition filterCondition) {
        this.entityType = entityType;
        this.filterCondition = filterCondition;
    }

    public ValueAndDesc buildScript() {
        List<SimpleFilterRow> rows = filterCondition == null ? null : filterCondition.getFilterRow();
        if (rows == null || rows.isEmpty()) {
            return new ValueAndDesc("true", "");
        }
        StringBuilder value = new StringBuilder();
        StringBuilder desc = new StringBuilder();
        int open = 0;
        for (int i = 0; i < rows.size(); i++) {
            SimpleFilterRow row = rows.get(i);
            if (i > 0) {
                boolean or = LOGIC_OR.equals(row.getLogic());
                value.append(or ? " || " : " && ");
                desc.append(or ? " 或者 " : " 并且 ");
            }
            int left = count(row.getLeftBracket(), '(');
            int right = count(row.getRightBracket(), ')');
            open += left - right;
            if (open < 0) {
                throw new KDBizException(String.format("过滤条件括号不匹配：%s", row.getFieldName()));
            }
            String leftText = repeat('(', left);
            String rightText = repeat(')', right);
            value.append(leftText).append(rowScript(row)).append(rightText);
            desc.append(leftText).append(rowDesc(row)).append(rightText);
        }
        if (open != 0) {
            throw new KDBizException("过滤条件括号不匹配。");
        }
        return new ValueAndDesc(value.toString(), desc.toString());
    }

    private String rowScript(SimpleFilterRow row) {
        String field = fullFieldName(row.getFieldName());
        CompareTypeEnum compareType = compareType(row);
        List<String> values = literals(row);
        switch (compareType) {
            case ISNULL:
            case COMBOBOXISNULL:
                return call("isEmpty", field, values, 0);
            case ISNOTNULL:
                return "!" + call("isEmpty", field, values, 0);
            case EQUAL:
            case CHECKBOXEQUAL:
                return values.size() > 1 ? call("inValues", field, values, -1) : call("equalsTo", field, values, 1);
            case NOTEQUAL:
                return values.size() > 1 ? "!" + call("inValues", field, values, -1) : call("notEqualsTo", field, values, 1);
            case GREATER:
                return call("greaterThan", field, values, 1);
            case GREATEROREQUAL:
                return call("greaterOrEqual", field, values, 1);
            case LESS:
                return call("lessThan", field, values, 1);
            case LESSOREQUAL:
                return call("lessOrEqual", field, values, 1);
            case LIKE:
                return call("contains", field, values, 1);
            case NOTLIKE:
                return "!" + call("contains", field, values, 1);
            case STARTWITH:
                return call("startsWith", field, values, 1);
            case ENDWITH:
                return call("endsWith", field, values, 1);
            case IN:
            case CHECKBOXIN:
                return call("inValues", field, values, -1);
            case NOTIN:
                return "!" + call("inValues", field, values, -1);
            default:
                throw new KDBizException(String.format("不支持的比较方式：%s", row.getCompareType()));
        }
    }

    /**
     * @param valueCount 需要的条件值个数，-1 表示至少一个
     */
    private static String call(String function, String field, List<String> values, int valueCount) {
        if (valueCount != 0 && values.isEmpty()) {
            throw new KDBizException(String.format("过滤条件“%s”缺少条件值。", field));
        }
        StringBuilder sb = new StringBuilder(function).append('(').append(field);
        int n = valueCount < 0 ? values.size() : valueCount;
        for (int i = 0; i < n; i++) {
            sb.append(", ").append(values.get(i));
        }
        return sb.append(')').toString();
    }

    private String rowDesc(SimpleFilterRow row) {
        CompareTypeEnum compareType = compareType(row);
        StringBuilder sb = new StringBuilder(displayName(row.getFieldName())).append(' ').append(compareType.getName());
        List<String> texts = new ArrayList<>();
        for (FilterValue v : row.getValue()) {
            if (v.getValue() != null) {
                texts.add(v.getValue().toString());
            }
        }
        if (!texts.isEmpty()) {
            sb.append(' ').append(String.join(",", texts));
        }
        return sb.toString();
    }

    private static CompareTypeEnum compareType(SimpleFilterRow row) {
        CompareTypeEnum compareType = CompareTypeEnum.getById(row.getCompareType());
        if (compareType == null) {
            throw new KDBizException(String.format("不支持的比较方式：%s", row.getCompareType()));
        }
        return compareType;
    }

    /**
     * 条件值转为脚本文本常量（字段值与条件值的类型兼容由 FAFFormulaFunctions 处理）
     */
    private static List<String> literals(SimpleFilterRow row) {
        List<String> literals = new ArrayList<>();
        if (row.getValue() != null) {
            for (FilterValue v : row.getValue()) {
                Object value = v.getValue();
                if (value == null || value.toString().trim().isEmpty()) {
                    continue;
                }
                literals.add('"' + value.toString().replace("\\", "\\\\").replace("\"", "\\\"") + '"');
            }
        }
        return literals;
    }

    /**
     * 分录上的字段补全分录前缀：字段所在的实体不是单据本身时，逐级加上上级分录名
     */
    String fullFieldName(String fieldName) {
        if (fieldName == null || fieldName.trim().isEmpty()) {
            throw new KDBizException("过滤条件缺少字段。");
        }
        IDataEntityProperty property = property(fieldName);
        if (property == null) {
            return fieldName;
        }
        StringBuilder name = new StringBuilder(fieldName);
        IDataEntityType parent = property.getParent();
        while (parent != null && parent.getName() != null && !parent.getName().equals(entityType.getName())) {
            name.insert(0, parent.getName() + '.');
            parent = parent.getParent();
        }
        return name.toString();
    }

    private IDataEntityProperty property(String fieldName) {
        if (entityType == null) {
            return null;
        }
        int dot = fieldName.indexOf('.');
        String metaField = dot > 0 ? fieldName.substring(0, dot) : fieldName;
        return entityType.getAllFields().get(metaField);
    }

    private String displayName(String fieldName) {
        IDataEntityProperty property = property(fieldName);
        if (property == null || property.getDisplayName() == null) {
            return fieldName;
        }
        String text = property.getDisplayName().toString();
        if (text == null || text.isEmpty()) {
            return fieldName;
        }
        int dot = fieldName.indexOf('.');
        return dot > 0 ? text + fieldName.substring(dot) : text;
    }

    private static int count(String text, char c) {
        int n = 0;
        if (text != null) {
            for (char x : text.toCharArray()) {
                if (x == c) {
                    n++;
                }
            }
        }
        return n;
    }

    private static String repeat(char c, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * 脚本表达式及其描述
     */
    public static class ValueAndDesc {
        private final String value;
        private final String desc;

        public ValueAndDesc(String value, String desc) {
            this.value = value;
            this.desc = desc;
        }

        public String getValue() {
            return value;
        }

        public String getDesc() {
            return desc;
        }
    }
}
