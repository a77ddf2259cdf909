// Stand-in for the general ledger's BalanceService (cloud "fi", app "gl"): answers balance queries from the gl_balance
// rows in the store (org, booktype, period, currency, account, other dimension fields and the amount fields). Served to every run by the start (example.ServiceRun), as the platform serves the app.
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
     * @param param JSON: orgId or orgIds, periodId, bookTypeId, currencyId (0 = any), accountAssgrp (the accounts asked
     *              for; none = all), selector (the fields to return), groupBy (more fields to keep rows apart by)
     * @return JSON array: the matching rows' selected fields; rows alike in every selected non-amount field (references
     *         as ids) are given once, their amount fields summed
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
        List<String> fields = new ArrayList<>();
        if (p.getJSONArray("selector") != null) {
            fields.addAll(p.getJSONArray("selector").toJavaList(String.class));
        }
        if (p.getJSONArray("groupBy") != null) {
            for (String g : p.getJSONArray("groupBy").toJavaList(String.class)) {
                if (!fields.contains(g)) {
                    fields.add(g);
                }
            }
        }

        Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
        for (DynamicObject row : MemoryStore.get().query("gl_balance", null)) {
            if (!contains(orgs, row.getLong("org")) || row.getLong("period") != p.getLongValue("periodId")
                    || !matches(p.getLongValue("bookTypeId"), row.getLong("booktype"))
                    || !matches(p.getLongValue("currencyId"), row.getLong("currency"))
                    || (accounts != null && !accounts.isEmpty() && !accounts.containsKey(String.valueOf(row.getLong("account"))))) {
                continue;
            }
            List<Object> key = new ArrayList<>();
            for (String f : fields) {
                Object v = value(row, f);
                key.add(v instanceof BigDecimal ? null : v);
            }
            Map<String, Object> group = groups.get(key);
            if (group == null) {
                group = new LinkedHashMap<>();
                for (String f : fields) {
                    group.put(f, value(row, f));
                }
                groups.put(key, group);
                continue;
            }
            for (String f : fields) {
                Object v = value(row, f);
                if (v instanceof BigDecimal) {
                    Object sum = group.get(f);
                    group.put(f, sum instanceof BigDecimal ? ((BigDecimal) sum).add((BigDecimal) v) : v);
                }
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
