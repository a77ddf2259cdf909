/*
 * Maps member numbers of one consolidation dimension to member ids for a data sync. The schema
 * first fills in the model id, source dimension id and member entity name through the setters.
 * loadIdToNumberMap queries members by id and keeps that map. numberToId builds the reverse map on
 * its first call, either by inverting the kept id map or by loading all members through
 * DatasourceServiceHelper. Once built, the reverse map is reused, so a later loadIdToNumberMap
 * call does not change what numberToId returns.
 */
package kd.macc.faf.datasync.exec.impl;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.macc.faf.datasource.DatasourceServiceHelper;
import kd.macc.faf.datasource.dto.LoadMemberDTO;
import kd.macc.faf.datasync.exec.data.DataSyncDimension;
import kd.macc.faf.olap.OlapServerDimMemberMetaInfo;

public class BcmSyncDimension extends DataSyncDimension {
    private static final long serialVersionUID = -8814427511421570104L;

    private Long cmmodel;

    private Long sDimensionId;

    private String sDimensionEntityname;

    /**
     * Filled by loadIdToNumberMap; when present, the reverse map is built by inverting it, so only
     * ids queried there can be resolved.
     */
    private Map<Object, String> idToNumber;
    /**
     * Built on the first numberToId call and then reused for the life of the object.
     */
    private Map<String, Object> numberToId;

    public BcmSyncDimension(DynamicObject dynamic) {
        super(dynamic);
    }

    /**
     * Chooses its source by whether idToNumber was loaded: with no id map it asks the member
     * service for the whole dimension, otherwise it inverts the queried ids.
     */
    private void loadNumberToId() {
        if (idToNumber == null) {
            LoadMemberDTO dto = new LoadMemberDTO();
            dto.setModelId(cmmodel);
            dto.setDimId(sDimensionId);
            dto.setDimNumber(getSourceNumber());
            dto.setDimEntityName(sDimensionEntityname);
            Map<String, OlapServerDimMemberMetaInfo> metaInfoMap = DatasourceServiceHelper.loadDimensionMembers(dto);
            Collection<OlapServerDimMemberMetaInfo> values = metaInfoMap.values();
            //跳过存储类型为3的成员
            numberToId = new HashMap<>(values.size());
            for (OlapServerDimMemberMetaInfo value : values) {
                // Members with storage type "3" never enter the map, so their numbers resolve to
                // null.
                if(!"3".equals(value.getStorageType()))
                numberToId.put(value.getNumber(), value.getId());
            }
        } else {
            Set<Map.Entry<Object, String>> entries = idToNumber.entrySet();
            numberToId = new HashMap<>(entries.size());
            for (Map.Entry<Object, String> entry : entries) {
                // If two ids carry the same number, the entry iterated last wins.
                numberToId.put(entry.getValue(), entry.getKey());
            }
        }
    }

    public void setCmmodel(Long cmmodel) {
        this.cmmodel = cmmodel;
    }

    public void setsDimensionId(Long sDimensionId) {
        this.sDimensionId = sDimensionId;
    }

    public void setsDimensionEntityname(String sDimensionEntityname) {
        this.sDimensionEntityname = sDimensionEntityname;
    }

    /**
     * Limits the query to this dimension's members among the given ids with status C and enable 1.
     * An id that fails any condition is simply absent from the result. Collectors.toMap throws
     * IllegalStateException if two rows share an id. The result replaces any earlier id map.
     */
    public Map<Object, String> loadIdToNumberMap(Collection<Object> ids) {
        QFilter filter = new QFilter("dimension", "=", sDimensionId)
                .and(new QFilter("id", "in", ids))
                .and(new QFilter("status", "=", "C"))
                .and(new QFilter("enable", "=", "1"));
        ORM orm = ORM.create();
        try (DataSet dataSet = orm.queryDataSet("BcmSyncDimension.loadIdToNumberMap", sDimensionEntityname, "id,number", filter.toArray())) {
            Map<Object, String> idToNumber =
                    StreamSupport.stream(Spliterators.spliteratorUnknownSize(dataSet.iterator(), Spliterator.SORTED), false)
                            .collect(Collectors.toMap(row -> row.get("id"),
                                    row -> row.getString("number")));
            this.idToNumber = idToNumber;
            return idToNumber;
        }
    }

    public Object numberToId(String number) {
        if (numberToId == null) {
            loadNumberToId();
        }
        // An unknown number returns null rather than failing.
        return numberToId.get(number);
    }
}
