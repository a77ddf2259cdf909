/*
 * Carries the parameters of one index calculation as an insertion-ordered map, with typed
 * accessors over the keys listed below. The copy constructor deep-copies nested maps and lists, so
 * the copy can be changed without touching the source's structures.
 */
package kd.macc.faf.bservice.index;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.macc.faf.common.FAFUtils;

//==================
//IndexCalcParam是 Map<String, Object>
// key=comparisonType 值:String
// key=params 值:Map<Long, Object[]>
// key=matchs 值:List<Map<String, Object>>
// key=notIn 值:Map<Long, Object[]>
//==================
public class IndexCalcParam extends LinkedHashMap<String, Object> {

    private static final long serialVersionUID = -1577909684917097501L;

    public IndexCalcParam() {
    }

    /**
     * Each value passes through deepCopy; the keys are reused as they are.
     */
    public IndexCalcParam(Map<String, Object> mixParams) {
        Set<Map.Entry<String, Object>> entries = mixParams.entrySet();
        for (Map.Entry<String, Object> entry : entries) {
            put(entry.getKey(), deepCopy(entry.getValue()));
        }
    }

    /**
     * Recursively turns Maps into LinkedHashMaps and Lists into ArrayLists, keeping their order.
     * Any other value, including the Object[] arrays under "params" and "notIn", is shared with
     * the source.
     */
    @SuppressWarnings("unchecked")
    private Object deepCopy(Object value) {
        if (value instanceof Map) {
            Map<Object, Object> mmap = (Map<Object, Object>) value;
            Map<Object, Object> map = new LinkedHashMap<>(mmap.size());
            Set<Map.Entry<Object, Object>> entries = mmap.entrySet();
            for (Map.Entry<Object, Object> entry : entries) {
                map.put(entry.getKey(), deepCopy(entry.getValue()));
            }
            return map;
        } else if (value instanceof List) {
            List<Object> llist = (List<Object>) value;
            List<Object> list = new ArrayList<>(llist.size());
            for (Object obj : llist) {
                list.add(deepCopy(obj));
            }
            return list;
        }
        return value;
    }

    public String getComparisonType() {
        return (String) this.get("comparisonType");
    }

    public void setComparisonType(final String v) {
        this.put("comparisonType", v);
    }

    public Map<Long,Object[]> getParams() {
        return FAFUtils.cast(this.get("params"));
    }

    public void setParams(final Map<Long,Object[]> filterMap) {
        this.put("params", filterMap);
    }

    /**
     * Stores an empty list when the key is absent, so callers can add to the returned list and the
     * additions stay in this map.
     */
    public List<Map<String, Object>> getMatchs() {
        if (this.get("matchs") == null) {
            this.setMatchs(new ArrayList<>());
        }
        return FAFUtils.cast(this.get("matchs"));
    }

    public void setMatchs(final List<Map<String, Object>> matchs) {
        this.put("matchs", matchs);
    }
    
    
    /**
     * An absent key yields Collections.emptyMap, which is not stored and rejects changes, so
     * unlike getMatchs nothing can be written through the result.
     */
    public Map<Long,Object[]> getNotIn() {
        if( this.get("notIn") == null) {
            return Collections.emptyMap();
        }
        return FAFUtils.cast(this.get("notIn")); 
    }

}
