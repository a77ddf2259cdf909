/*
 * Wraps a loaded value-fetching model record of entity "faf_getvaluemodel" and derives from it the
 * table's columns, dimensions, measures, metadata, insert SQL and a distributed lock.
 * createGetValueService first checks that a join-table model's table metadata still exists, then
 * picks the service implementation by source data type. Dimension and measure lists are built
 * lazily from the two entry collections, and both builds are guarded by one shared ReentrantLock.
 * The org and period fields are set as a side effect of building dimensions. The lock object is
 * cached on the first tryLock with a table number and reused by unLock.
 */
package kd.macc.faf.designer.getv;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.dao.MetadataDao;
import kd.macc.faf.algox.XSQLBuilder;
import kd.macc.faf.algox.XSQLBuilderType;
import kd.macc.faf.bservice.BusinessDynamic;
import kd.macc.faf.bservice.BusinessDynamicFactory;
import kd.macc.faf.bservice.getv.GetValueJoinTableServiceImpl;
import kd.macc.faf.bservice.getv.GetValueQingModelerServiceImpl;
import kd.macc.faf.bservice.getv.IGetValueService;
import kd.macc.faf.bservice.getv.SourceDataTypeEnum;
import kd.macc.faf.bservice.index.IndexSourceModel;
import kd.macc.faf.bservice.lock.GetValueModelDLock;
import kd.macc.faf.bservice.lock.IndexModelLockType;
import kd.macc.faf.bservice.lock.LockException;
import kd.macc.faf.bservice.system.Dimension;
import kd.macc.faf.bservice.system.Measure;
import kd.macc.faf.common.FAFUtils;
import kd.macc.faf.datasync.BusinessDynamicObjectFactory;
import kd.macc.faf.designer.enums.DataBaseType;
import kd.macc.faf.designer.meta.ColumnProp;
import kd.macc.faf.designer.model.MeasureProp;

/**
 * 取值模型
 *
 */
public class GetValueModelBusinessDynamic extends BusinessDynamic implements IndexSourceModel {

    private static final long serialVersionUID = -62922104422677173L;

    public static final String entityName = "faf_getvaluemodel";
    public static final String ENTRY_DIMENSION = "entryentitydimension";
    public static final String ENTRY_MEASURE = "entryentitymeasure";

    /**
     * Shared by getDimensions and getMeasures, so only one thread at a time builds either list.
     */
    private final Lock lock = new ReentrantLock();
    /**
     * Set only by initializeDimensions, from the entry whose necessitydim is "0"; it stays null
     * until dimensions are built.
     */
    private Dimension orgField = null;
    private Dimension periodField = null;
    /**
     * Built once by getAllColumn and cached, so later edits to the entries are not reflected.
     */
    private List<ColumnProp> columnProps;
    /**
     * Volatile because getDimensions and getMeasures read these lists outside the lock before the
     * locked second check.
     */
    private volatile List<Dimension> dimensions;
    private volatile List<Measure> measures;
    private MainEntityType dataEntityType;
    /**
     * Created on the first getDLock call that has a non-blank table number; the lock type passed
     * on later calls is ignored.
     */
    private GetValueModelDLock dLock;

    private GetValueModelBusinessDynamic(DynamicObject dynamic) {
        super(dynamic);
    }

    /**
     * The factory loads the record for the given input under this entity name before it is
     * wrapped.
     */
    public static GetValueModelBusinessDynamic create(Object object) {
        DynamicObject dynamic = BusinessDynamicObjectFactory.loadDynamicObject(object, entityName);
        return new GetValueModelBusinessDynamic(dynamic);
    }

    public IGetValueService createGetValueService() {
        // Throws for a join-table model whose table metadata is gone, so no service is created for
        // a deleted table.
        this.validToUse();
        SourceDataTypeEnum typeEnum = this.getSourceDataTypeEnum();
        if (SourceDataTypeEnum.JOIN_TABLE.eq(typeEnum)) {
            return new GetValueJoinTableServiceImpl(this);
        } else if (SourceDataTypeEnum.QING_MODELER.eq(typeEnum)) {
            return new GetValueQingModelerServiceImpl(this);
        }
        // Any source type other than join table or Qing modeler ends here.
        throw new KDBizException("not support this type.");
    }

    public SourceDataTypeEnum getSourceDataTypeEnum() {
        return SourceDataTypeEnum.getEnum(this.getDynamic().getString("sourcedatatype"));
    }

    public DynamicObjectCollection getDimensionEntry() {
        return this.dynamic.getDynamicObjectCollection(ENTRY_DIMENSION);
    }

    public DynamicObjectCollection getMeasureEntry() {
        return this.dynamic.getDynamicObjectCollection(ENTRY_MEASURE);
    }

    public List<ColumnProp> getAllColumn() {
        // Dimension props come first and measure props after, so column order follows the two
        // entries in that order.
        if (this.columnProps == null) {
            DynamicObjectCollection dEntry = this.getDimensionEntry();
            this.columnProps = new ArrayList<>(dEntry.size() + 2);
            for (DynamicObject dynamicObject : dEntry) {
                this.columnProps.add(GetVDimensionProp.create(dynamicObject));
            }
            DynamicObjectCollection mEntry = this.getMeasureEntry();
            for (DynamicObject dynamicObject : mEntry) {
                this.columnProps.add(MeasureProp.create(dynamicObject));
            }
        }
        return this.columnProps;
    }

    public DataBaseType getDataBaseType() {
        return DataBaseType.DEFAULT_GETV;
    }

    /**
     * 索引模型的组织维度
     */
    @Override
    public Dimension getOrgField() {
        // A null field triggers a dimension build only for its side effect, and the returned list
        // is discarded. If no entry is marked "0", the field stays null and the localized error is
        // thrown.
        if (this.orgField == null) {
            this.initializeDimensions();
            if (this.orgField == null) {
                throw new KDBizException(
                        ResManager.loadKDString("请先指定必要维度“组织”后重试。", "GetValueModelBusinessDynamic_0", "macc-faf-business", new Object[0]));
            }
        }
        return this.orgField;
    }

    /**
     * 索引模型的期间维度
     */
    @Override
    public Dimension getPeriodField() {
        // Same pattern as getOrgField, but the period field comes from the entry marked "1".
        if (this.periodField == null) {
            this.initializeDimensions();
            if (this.periodField == null) {
                throw new KDBizException(ResManager.loadKDString("请先指定必要维度“时间/期间”后重试。", "GetValueModelBusinessDynamic_1",
                        "macc-faf-business", new Object[0]));
            }
        }
        return this.periodField;
    }

    @Override
    public List<Dimension> getDimensions() {
        // This is double-checked initialization. The outer check skips the lock once the list
        // exists, and the inner check stops a second thread from rebuilding it. Build failures are
        // rewrapped with the original message.
        if (this.dimensions == null) {
            this.lock.lock();
            try {
                if (this.dimensions == null) {
                    try {
                        dimensions = this.initializeDimensions();
                    } catch (Exception ex) {
                        throw FAFUtils.bizExption("Initialized dimensions error: " + ex.getMessage(), ex);
                    }
                }
            } finally {
                this.lock.unlock();
            }
        }
        return this.dimensions;
    }

    private List<Dimension> initializeDimensions() {
        List<Dimension> localDimensions = new ArrayList<>(10);
        DynamicObjectCollection entryEntity = this.getDynamic().getDynamicObjectCollection(ENTRY_DIMENSION);
        // Entries with no dimension are skipped. If two entries carry the same marker, both are
        // listed but the later one becomes the org or period field.
        for (DynamicObject entry : entryEntity) {
            DynamicObject dynDimension = entry.getDynamicObject("dimension");
            if (dynDimension == null) {
                continue;
            }
            String necessitydim = entry.getString("necessitydim");
            Dimension dimension = BusinessDynamicFactory.createDimension(dynDimension.getPkValue());
            // "0" marks the org dimension, "1" the period dimension, and any other value an
            // ordinary one.
            if ("0".equals(necessitydim)) {
                this.orgField = dimension;
                localDimensions.add(this.orgField);
            } else if ("1".equals(necessitydim)) {
                this.periodField = dimension;
                localDimensions.add(this.periodField);
            } else {
                localDimensions.add(dimension);
            }
        }
        return localDimensions;
    }

    @Override
    public List<Measure> getMeasures() {
        if (this.measures == null) {
            this.lock.lock();
            try {
                if (this.measures == null) {
                    this.measures = this.initializeMeasures();
                }
            } finally {
                this.lock.unlock();
            }
        }
        return this.measures;
    }

    private List<Measure> initializeMeasures() {
        try {
            List<Measure> tempMeasures = new ArrayList<>(10);
            DynamicObjectCollection entryEntity = this.getMeasureEntry();
            for (DynamicObject dynamicObject : entryEntity) {
                // An entry with no measure fails on getPkValue, and that exception is rewrapped
                // below with the measure-initialization message.
                DynamicObject measure = dynamicObject.getDynamicObject("measure");
                tempMeasures.add(Measure.create(measure.getPkValue()));
            }
            return tempMeasures;
        } catch (Exception ex) {
            throw FAFUtils.bizExption("Error initializing measures,", ex);
        }
    }


    @Override
    public String getModelType() {
        return "1";
    }

    @Override
    public String getEntitynumber() {
        return this.getTableNumber();
    }

    public MainEntityType getMainEntityType() {
        // The metadata is looked up once by table number and then cached.
        if (this.dataEntityType == null) {
            this.dataEntityType = EntityMetadataCache.getDataEntityType(this.getTableNumber());
        }
        return this.dataEntityType;
    }

    public Object getSystemPkvalue() {
        return this.getDynamic().getLong("system_id");
    }

    public String getTableNumber() {
        return this.getDynamic().getString("tablenumber");
    }

    public String geTableName() {
        return this.getDynamic().getString("name");
    }

    @Override
    public boolean exsitTable() {
        String tableNumber = this.getTableNumber();
        // A blank table number counts as no table, without a metadata lookup.
        if (StringUtils.isBlank(tableNumber)) {
          return false;
      }
      return MetadataDao.checkNumber(tableNumber);
    }

    public boolean saveTableChange() {
        // Only join-table models own a metadata table. Others return false with nothing saved.
        if (this.needCreateMeta()) {
            return ((GetValueModelMetaDesigner.create(this)).save());
        }
        return false;
    }

    public void validToUse() {
        // For example, a join-table model whose table number is not found in metadata raises the
        // localized error naming the model.
        if (this.needCreateMeta() && !this.exsitTable()) {
            throw new KDBizException(String.format(ResManager.loadKDString("取值模型“%s”数据表元数据不存在，请确认是否被删除？", "GetValueModelBusinessDynamic_2", "macc-faf-business", new Object[0]), this.getDynamic().getString("name")));
        }
    }

    public boolean needCreateMeta() {
        return SourceDataTypeEnum.JOIN_TABLE == this.getSourceDataTypeEnum();
    }

    /**
     * 轻分析模型number
     */
    public String getQingModelNumber() {
        return this.getDynamic().getString("qingindexmodelv");
    }

    public void tryLock(IndexModelLockType locktype) {
        try {
            // getDLock returns null when the table number is blank, so no lock is taken in that
            // case. A LockException is converted to a business exception.
            GetValueModelDLock dLock = this.getDLock(locktype);
            if (dLock != null) {
                dLock.tryLock();
            }
        } catch (LockException lockException) {
            throw FAFUtils.bizExption(lockException);
        }
    }

    private GetValueModelDLock getDLock(IndexModelLockType locktype) {
        String tablenumber = this.getTableNumber();
        if (StringUtils.isNotBlank(tablenumber)) {
            if (this.dLock == null) {
                this.dLock = GetValueModelDLock.create(this, locktype);
            }
            return this.dLock;
        }

        return null;
    }

    public void unLock() {
        // Does nothing if tryLock never created a lock.
        if (this.dLock != null) {
            this.dLock.unlock();
        }
    }

    public XSQLBuilder buildInsertSQL(RowMeta rowMeta) {
        // After the row-meta columns, an "fcreatestamp" column is added with the current time in
        // milliseconds.
        XSQLBuilder builder = this.buildXSQLBuilderInsert(this.getTableNumber(), rowMeta);
        builder.insert("fcreatestamp", System.currentTimeMillis());
        return builder;
    }

    private XSQLBuilder buildXSQLBuilderInsert(String entityname, RowMeta rowMeta) {
        // For example, table number "abc" and row fields "org" and "amount" give table "t_abc"
        // with columns "forg" and "famount", each taking its type from the row meta.
        XSQLBuilder builder = new XSQLBuilder(String.format("t_%s", entityname), XSQLBuilderType.INSERT);
        Field[] rowMetaFields = rowMeta.getFields();
        for (Field field : rowMetaFields) {
            builder.insert("f" + field.getName(), field.getDataType());
        }
        return builder;
    }

}
