// Stand-in for the Qing modeler server's external service (app "qing_modeler", service "QingModelerExternalService"):
// a light-modeling model is the rows of the in-memory store entity named by the model number; getMetricDataSet filters
// them, groups them by the asked dimensions and sums the asked metrics. Register it with
// DispatchServiceHelper.registerBOSService("qing_modeler", "QingModelerExternalService", new QingModelerExternalService()).
package com.kingdee.bos.qing.modeler.api;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.kingdee.bos.qing.modeler.api.request.Dimension;
import com.kingdee.bos.qing.modeler.api.request.ModelFilterItem;
import com.kingdee.bos.qing.modeler.api.request.QueryMetricParams;
import com.kingdee.bos.qing.modeler.api.response.DataRow;
import com.kingdee.bos.qing.modeler.api.response.DataType;
import com.kingdee.bos.qing.modeler.api.response.ModelDataSet;
import com.kingdee.bos.qing.modeler.api.response.ModelField;
import com.kingdee.bos.qing.modeler.api.response.Row;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

public class QingModelerExternalService {

    public ApiResponse<ModelDataSet> getMetricDataSet(QueryMetricParams params) {
        List<DynamicObject> rows = new ArrayList<>(MemoryStore.get().rows(params.getNumber()).values());
        if (rows.isEmpty()) {
            return new ApiResponse<>(ApiResponse.ApiCode.FAIL.getCode(), "model not found or empty: " + params.getNumber(), null);
        }
        List<String> dimensions = new ArrayList<>();
        for (Dimension dimension : params.getDimensions()) {
            dimensions.add(dimension.getDimensionName());
        }
        Map<List<Object>, BigDecimal[]> groups = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            if (!matches(row, params.getFilters())) {
                continue;
            }
            List<Object> key = new ArrayList<>(dimensions.size());
            for (String dimension : dimensions) {
                key.add(value(row, dimension));
            }
            BigDecimal[] sums = groups.computeIfAbsent(key, k -> new BigDecimal[params.getMetricIds().size()]);
            for (int i = 0; i < sums.length; i++) {
                BigDecimal v = row.getBigDecimal(params.getMetricIds().get(i));
                if (v != null) {
                    sums[i] = sums[i] == null ? v : sums[i].add(v);
                }
            }
        }
        ModelField[] fields = new ModelField[dimensions.size() + params.getMetricIds().size()];
        for (int i = 0; i < dimensions.size(); i++) {
            fields[i] = new ModelField(dimensions.get(i), typeOf(rows.get(0), dimensions.get(i)));
        }
        for (int i = 0; i < params.getMetricIds().size(); i++) {
            fields[dimensions.size() + i] = new ModelField(params.getMetricIds().get(i), DataType.NUMBER);
        }
        List<Row> datas = new ArrayList<>(groups.size());
        groups.forEach((key, sums) -> {
            Object[] values = Arrays.copyOf(key.toArray(), fields.length);
            System.arraycopy(sums, 0, values, key.size(), sums.length);
            datas.add(new DataRow(values));
        });
        return new ApiResponse<>(ApiResponse.ApiCode.SUCCESS.getCode(), "", new ModelDataSet(fields, datas));
    }

    private static Object value(DynamicObject row, String field) {
        Object v = row.get(field);
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    private static DataType typeOf(DynamicObject row, String field) {
        Object v = value(row, field);
        if (v instanceof Date) {
            return DataType.DATETIME;
        }
        if (v instanceof Boolean) {
            return DataType.BOOLEAN;
        }
        if (v instanceof Number) {
            return DataType.NUMBER;
        }
        return DataType.STRING;
    }

    /** The items joined by their logic operators, with their brackets, as a boolean expression. */
    private static boolean matches(DynamicObject row, List<ModelFilterItem> items) {
        if (items == null || items.isEmpty()) {
            return true;
        }
        StringBuilder expr = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            ModelFilterItem item = items.get(i);
            if (item == null) {
                continue;
            }
            if (expr.length() > 0) {
                expr.append(items.get(i - 1) != null && items.get(i - 1).getLogicOp() == ModelFilterItem.LogicOp.OR ? '|' : '&');
            }
            for (int b = 0; b < item.getLeftBrackets(); b++) {
                expr.append('(');
            }
            expr.append(test(row, item) ? 'T' : 'F');
            for (int b = 0; b < item.getRightBrackets(); b++) {
                expr.append(')');
            }
        }
        int[] pos = {0};
        return orExpr(expr.toString(), pos);
    }

    private static boolean orExpr(String s, int[] pos) {
        boolean result = andExpr(s, pos);
        while (pos[0] < s.length() && s.charAt(pos[0]) == '|') {
            pos[0]++;
            result = andExpr(s, pos) || result;
        }
        return result;
    }

    private static boolean andExpr(String s, int[] pos) {
        boolean result = atom(s, pos);
        while (pos[0] < s.length() && s.charAt(pos[0]) == '&') {
            pos[0]++;
            result = atom(s, pos) && result;
        }
        return result;
    }

    private static boolean atom(String s, int[] pos) {
        char c = s.charAt(pos[0]++);
        if (c == '(') {
            boolean result = orExpr(s, pos);
            pos[0]++;
            return result;
        }
        return c == 'T';
    }

    private static boolean test(DynamicObject row, ModelFilterItem item) {
        Object v = value(row, item.getFieldName());
        switch (item.getCompareOp()) {
            case IN:
                return inList(v, item.getValue());
            case NOT_IN:
                return !inList(v, item.getValue());
            case GREATER_EQUAL:
                return v != null && compare(v, item.getValue()) >= 0;
            case LESS_EQUAL:
                return v != null && compare(v, item.getValue()) <= 0;
            default:
                return false;
        }
    }

    private static boolean inList(Object v, String jsonArray) {
        for (Object candidate : JSON.parseArray(jsonArray)) {
            if (String.valueOf(candidate).equals(String.valueOf(v))) {
                return true;
            }
        }
        return false;
    }

    private static int compare(Object v, String value) {
        if (v instanceof Date) {
            return Long.compare(((Date) v).getTime(), Long.parseLong(value.trim()));
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString()).compareTo(new BigDecimal(value.trim()));
        }
        return v.toString().compareTo(value);
    }
}
