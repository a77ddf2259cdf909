/*
 * Wraps one dimension row of a model, which references a pa_dimension record and may carry
 * "field_number_tag" and "necessity_dim", as a column and turns it into a designer field. Each
 * getter reloads the referenced dimension from the cache. The dimension type then chooses in
 * createField whether to build an assistant, base data, combo, text, date or date-time field. The
 * built field is kept for later calls. The column key is the dimension number and the physical
 * name adds an "f" prefix, while org and period dimensions are placed first in column order.
 */
package kd.macc.faf.designer.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.RefProp;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.businessfield.AssistantField;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.ComboItem;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.faf.bservice.BusinessDynamic;
import kd.macc.faf.designer.enums.DataBaseType;
import kd.macc.faf.designer.meta.ColumnProp;
import kd.macc.faf.designer.meta.MetaUtil;
import kd.macc.faf.enums.DimensionNecessityEnum;
import kd.macc.faf.enums.FAFDimensionDateTypeEnum;
import kd.macc.faf.enums.FAFDimensionTypeEnum;

/**
 * 维度字段
 */
public class DimensionProp extends BusinessDynamic implements ColumnProp {

   private static final long serialVersionUID = 1302235121505312720L;

   /**
    * Database type code of the model; when it equals FAF_CK, date and date-time fields are made
    * mandatory.
    */
   private final String dataBaseType;
   /**
    * Built once by createField and reused after that; only the mustInput flag is set again on each
    * call.
    */
   private Field<?> field;

   private DimensionProp(DynamicObject dynamic, String dataBaseType) {
      super(dynamic);
      this.dataBaseType = dataBaseType;
   }

   public static ColumnProp create(DynamicObject dynamicObject, String dataBaseType) {
      return new DimensionProp(dynamicObject, dataBaseType);
   }

   // region 属性

   public DynamicObject getDimension() {
      // Loads the dimension from cache by the primary key of the row's "dimension" reference, and
      // does so on every call, so getters that call it twice load it twice.
      Object pkValue = getDynamic().getDynamicObject("dimension").getPkValue();
      return BusinessDataServiceHelper.loadSingleFromCache(pkValue, "pa_dimension");
   }

   public FAFDimensionTypeEnum getDimensiontype() {
      if (getDimension() == null) return null;
      return FAFDimensionTypeEnum.getEnum(getDimension().getString("dimensiontype"));
   }

   public FAFDimensionDateTypeEnum getDateType() {
      if (getDimension() == null) return null;
      return FAFDimensionDateTypeEnum.getEnum(getDimension().getString("datetype"));
   }

   /**
    * Gives the number of the entity that the field references: for DATABASE it is the dimension's
    * own "dimensionsource_id", ASSISTANTDATA and PERIOD map to fixed entities, and any other type
    * yields null.
    */
   public String getBaseEntityNumber() {
      FAFDimensionTypeEnum dimensionTypeEnum = getDimensiontype();
      switch (dimensionTypeEnum) {
         case DATABASE:
            return getDimension().getString("dimensionsource_id");
         case ASSISTANTDATA:
            return "bos_assistantdata_detail";
         case PERIOD:
            return "pa_analysisperiod";
         default:
            return null;
      }
   }

   public Long getAssistanttype() {
      return getDimension().getLong("assistantsource_id");
   }

   /**
    * 获取参照字段的属性
    * @return
    */
   private List<RefProp> getRefProps() {
      // An explicit comma list wins: " name,number " is trimmed only at its ends and then split
      // into "name" and "number". Without one, the name property of a base data entity is used,
      // and any other case gives an empty list.
      String fieldNumberTag = getDynamic().getString("field_number_tag");
      if (StringUtils.isNotBlank(fieldNumberTag)) {
         return Arrays.stream(fieldNumberTag.trim().split(","))
                 .map(x -> new RefProp(x))
                 .collect(Collectors.toList());
      } else {
         String baseEntityNumber = getBaseEntityNumber();
         if (baseEntityNumber != null) {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(baseEntityNumber);
            if (dataEntityType instanceof BasedataEntityType) {
               return Collections.singletonList(new RefProp(((BasedataEntityType) dataEntityType).getNameProperty()));
            }
         }
         return Collections.emptyList();
      }
   }

   /**
    * Each enum entry becomes a combo item whose sequence is its position: entries ("Yes","1") and
    * ("No","0") become items 0 and 1.
    */
   private List<ComboItem> getComboItemList() {
      DynamicObjectCollection collection = getDimension().getDynamicObjectCollection("entryentityenums");
      List<ComboItem> comboItems = new ArrayList<>(collection.size());
      for (int i = 0; i < collection.size(); i++) {
         DynamicObject dynamic = (DynamicObject) collection.get(i);
         comboItems.add(new ComboItem(i,
               new LocaleString(dynamic.getString("title")),
               dynamic.getString("value")));
      }
      return comboItems;
   }

   @Override
   public String getKey() {
      return getDimension().getString("number");
   }

   @Override
   public String getFieldName() {
      // For dimension number "cost" the column name becomes "fcost".
      return String.format("f%s", getKey());
   }

   @Override
   public LocaleString getDisplayName() {
      return MetaUtil.toLocaleString(getDimension().getLocaleString("name"));
   }

   @Override
   public Field<?> createField() {
      // The field is built only on the first call. Assistant, enum and text types are matched with
      // eq, while base data and date types are matched with eqScene, and an unmatched type throws.
      if (this.field == null) {
         FAFDimensionTypeEnum dimensiontype = getDimensiontype();
         if (FAFDimensionTypeEnum.ASSISTANTDATA.eq(dimensiontype)) {
            AssistantField field = new AssistantField();
            field.setKey(getKey());
            field.setFieldName(getFieldName());
            field.setDisplayProp("name");
            field.setName(getDisplayName());
            field.setAsstTypeId(String.valueOf(getAssistanttype()));
            field.getRefProps().addAll(getRefProps());
            this.field = field;
         } else if (FAFDimensionTypeEnum.DATABASE.eqScene(dimensiontype)) {
            BasedataField field = new BasedataField();
            field.setKey(getKey());
            field.setFieldName(getFieldName());
            field.setName(getDisplayName());
            field.setDisplayProp("name");
            // The base data field needs the entity's metadata id rather than its number, so the id
            // is looked up through MetadataDao.
            field.setBaseEntityId(MetadataDao.getIdByNumber(getBaseEntityNumber(), MetaCategory.Entity));
            field.getRefProps().addAll(getRefProps());
            this.field = field;
         } else if (FAFDimensionTypeEnum.DENUMS.eq(dimensiontype)) {
            ComboField field = new ComboField();
            field.setKey(getKey());
            field.setFieldName(getFieldName());
            field.setName(getDisplayName());
            field.setItems(getComboItemList());
            this.field = field;
         } else if (FAFDimensionTypeEnum.OTHER.eq(dimensiontype)) {
            TextField field = new TextField();
            field.setKey(getKey());
            field.setFieldName(getFieldName());
            field.setName(getDisplayName());
            // Free-text dimensions are stored in columns limited to 255 characters.
            field.setMaxLength(255);
            this.field = field;
         } else if (FAFDimensionTypeEnum.DATE.eqScene(dimensiontype)) {
            // Only DATETIME and DATE date types build a field; any other date type leaves the
            // field unbuilt.
            FAFDimensionDateTypeEnum dateType = getDateType();
            if (FAFDimensionDateTypeEnum.DATETIME == dateType) {
               DateTimeField field = new DateTimeField();
               field.setKey(getKey());
               field.setFieldName(getFieldName());
               field.setName(getDisplayName());
               field.setTimeZoneTransType(1);
               field.setMustInput(DataBaseType.FAF_CK.eq(this.dataBaseType));
               this.field = field;
            } else if (FAFDimensionDateTypeEnum.DATE == dateType) {
               DateField dateField = new DateField();
               dateField.setKey(getKey());
               dateField.setFieldName(getFieldName());
               dateField.setName(getDisplayName());
               // ClickHouse 库下日期字段必填
               dateField.setMustInput(DataBaseType.FAF_CK.eq(this.dataBaseType));
               this.field = dateField;
            }
         } else {
            throw new KDBizException("not support this type dimension.");
         }
      }
      // Any recognised necessity code makes the field mandatory, and this runs on every call, so
      // it also overrides the cached field's earlier mustInput value.
      if (DimensionNecessityEnum.getEnum(getDynamic().getString("necessity_dim")) != null) {
         this.field.setMustInput(true);
      }
      return this.field;
   }

   public boolean isOrg() {
      return Objects.equals(DimensionNecessityEnum.ORG.getCode(), getDynamic().getString("necessity_dim"));
   }

   public boolean isPeriod() {
      return Objects.equals(DimensionNecessityEnum.PERIOD.getCode(), getDynamic().getString("necessity_dim"));
   }

   @Override
   public int getIndex() {
      // The org dimension is always column 0 and the period dimension is always column 1; every
      // other dimension uses the interface's default index.
      if (isOrg()) return 0;
      if (isPeriod()) return 1;
      return ColumnProp.super.getIndex();
   }
}
