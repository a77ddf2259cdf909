// Stand-in for the general ledger's BalanceService (cloud "fi", app "gl"): answers balance queries from the gl_balance
// rows in the store (org, booktype, period, currency, account and the amount fields). Register with
// DispatchServiceHelper.registerService("fi", "gl", "BalanceService", new BalanceService()).
package kd.fi.gl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

public class BalanceService {

    /**
     * @param param JSON: orgId or orgIds, periodId, bookTypeId, currencyId (0 = any), accountAssgrp (accounts asked for,
     *              none = all), selector (amount fields), groupBy (fields the rows are summed by)
     * @return JSON array: one object per group, its groupBy fields and the summed selectors
     */
    public String getBalance(String param) {
        JSONObject p = JSON.parseObject(param);
        List<Object> orgs = new ArrayList<>();
        JSONArray orgIds = p.getJSONArray("orgIds");
        if (orgIds != null && !orgIds.isEmpty()) {
            orgs.addAll(orgIds);
        } else {
            orgs.add(p.getLong("orgId"));
        }
        JSONObject accounts = p.getJSONObject("accountAssgrp");
        List<String> selectors = p.getJSONArray("selector") == null ? new ArrayList<>() : p.getJSONArray("selector").toJavaList(String.class);
        List<String> groupBys = p.getJSONArray("groupBy") == null ? new ArrayList<>() : p.getJSONArray("groupBy").toJavaList(String.class);

        Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
        for (DynamicObject row : MemoryStore.get().query("gl_balance", null)) {
            if (!contains(orgs, row.getLong("org")) || row.getLong("period") != p.getLongValue("periodId")
                    || !matches(p.getLongValue("bookTypeId"), row.getLong("booktype"))
                    || !matches(p.getLongValue("currencyId"), row.getLong("currency"))
                    || (accounts != null && !accounts.isEmpty() && !accounts.containsKey(String.valueOf(row.getLong("account"))))) {
                continue;
            }
            List<Object> key = new ArrayList<>();
            for (String g : groupBys) {
                key.add(value(row, g));
            }
            Map<String, Object> group = groups.computeIfAbsent(key, k -> {
                Map<String, Object> m = new LinkedHashMap<>();
                for (int i = 0; i < groupBys.size(); i++) {
                    m.put(groupBys.get(i), k.get(i));
                }
                selectors.forEach(s -> m.put(s, BigDecimal.ZERO));
                return m;
            });
            for (String s : selectors) {
                group.put(s, ((BigDecimal) group.get(s)).add(row.getBigDecimal(s)));
            }
        }
        return JSON.toJSONString(new ArrayList<>(groups.values()));
    }

    private static Object value(DynamicObject row, String field) {
        Object v = row.get(field);
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    private static boolean matches(long asked, long value) {
        return asked == 0L || asked == value;
    }

    private static boolean contains(List<Object> ids, long id) {
        for (Object o : ids) {
            if (o != null && Long.parseLong(o.toString()) == id) {
                return true;
            }
        }
        return false;
    }
}
