/*
 * Static helpers for the metadata designer: generating ids, building enabled plugin entries,
 * filling in multilingual names so the zh_CN value is set, and removing a model's physical tables
 * and form metadata. The drop and truncate methods resolve the table alias and route through
 * EntityMetadataCache, and do nothing when the number has no entity type. They choose SQL by the
 * database type behind the given route: ClickHouse gets IF EXISTS statements with the dialect
 * marker, while other databases check that the table exists first. deleteTable drops the tables
 * before deleting the form metadata, so the entity type can still be resolved while the tables are
 * dropped.
 */
package kd.macc.faf.designer.meta;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.devportal.util.DevportalUtilProxy;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.Plugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.macc.faf.designer.enums.DataBaseType;

public class MetaUtil {

    public static String genMetaDataId() {
        return DB.genStringId("");
    }

    public static Plugin createPlugin(String className) {
        Plugin plugin = new Plugin();
        plugin.setClassName(className);
        // The description is the simple class name: for "a.b.MyPlugin" the last dot gives
        // "MyPlugin", and a name with no dot stays whole because lastIndexOf returns -1.
        plugin.setDescription(className.substring(className.lastIndexOf(".") + 1));
        plugin.setEnabled(true);
        return plugin;
    }

    /**
     * A blank zh_CN value is filled from zh_TW, then from en, then from any non-blank entry; the
     * passed object itself is changed before it is copied into the new LocaleString.
     */
    public static LocaleString toLocaleString(ILocaleString name) {
        String localeValueZhCn = name.getLocaleValue_zh_CN();
        if (StringUtils.isBlank(localeValueZhCn)) {
            if (StringUtils.isNotBlank(name.getLocaleValue_zh_TW())) {
                name.setLocaleValue_zh_CN(name.getLocaleValue_zh_TW());
            } else if (StringUtils.isNotBlank(name.getLocaleValue_en())) {
                name.setLocaleValue_zh_CN(name.getLocaleValue_en());
            } else {
                Set<Map.Entry<String, String>> entries = name.entrySet();
                // There is no break here, so each non-blank entry overwrites the one before it and
                // the last one in iteration order is kept.
                for (Map.Entry<String, String> entry : entries) {
                    if (StringUtils.isNotBlank(entry.getValue()))
                        name.setLocaleValue_zh_CN(entry.getValue());
                }
            }
        }
        return LocaleString.fromMap(name);
    }

    /**
     * Joins two names language by language: with zh_CN values "收入" and "成本" and separator "-", the
     * result holds "收入-成本". Only the first name's languages are visited, and both inputs are
     * filled in by toLocaleString first.
     */
    public static LocaleString toLocaleString(ILocaleString localeValue1, String separator, LocaleString localeValue2) {
        LocaleString l1 = toLocaleString(localeValue1);
        LocaleString l2 = toLocaleString(localeValue2);
        LocaleString result = new LocaleString();
        Set<Map.Entry<String, String>> entries = l1.entrySet();
        for (Map.Entry<String, String> entry : entries) {
            result.setItem(entry.getKey(), entry.getValue() + separator + l2.getItem(entry.getKey()));
        }
        // GLang is copied from the joined zh_CN value, so it always matches the Chinese text.
        result.setItem("GLang", result.getLocaleValue_zh_CN());
        return result;
    }

    public static void deleteTable(DataBaseType dataBaseType, String tableNumber) {
        // Tables go first because the drop step needs the entity type resolved from metadata, and
        // deleteFormMeta removes that metadata.
        deleteFormTable(dataBaseType, tableNumber);
        deleteFormMeta(dataBaseType, tableNumber);
    }

    /**
     * 删除模型表、临时表
     *
     * @param tableNumber
     */
    public static void deleteFormTable(DataBaseType dataBaseType, String tableNumber) {
        // A number with no cached entity type makes this method return without doing anything.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(tableNumber);
        if (entityType != null) {
            try {
                DBRoute dbRoute = DBRoute.of(dataBaseType.getDBRoute());
                DBType dbType = DB.getDBType(dbRoute);
                if (Objects.equals(dbType.getValue(), DBType.ClickHouse.getValue())) {
                    // The companion "_r3" table is dropped before the main one: for alias "t_x"
                    // this runs DROP on "t_x_r3" and then on "t_x", and IF EXISTS keeps a missing
                    // table from failing.
                    DB.execute(DBRoute.of(entityType.getDBRouteKey()), String.format("/*dialect*/ DROP TABLE IF EXISTS %s_r3;", entityType.getAlias()));
                    DB.execute(DBRoute.of(entityType.getDBRouteKey()), String.format("/*dialect*/ DROP TABLE IF EXISTS %s;", entityType.getAlias()));
                } else {
                    // Existence is checked on the route from dataBaseType, while the DROP itself
                    // runs on the entity's own route key.
                    if (DB.exitsTable(dbRoute, entityType.getAlias() + "_r3")) {
                        DB.execute(DBRoute.of(entityType.getDBRouteKey()), String.format("DROP TABLE %s_r3;", entityType.getAlias()));
                    }
                    if (DB.exitsTable(dbRoute, entityType.getAlias())) {
                        DB.execute(DBRoute.of(entityType.getDBRouteKey()), String.format("DROP TABLE %s;", entityType.getAlias()));
                    }
                }
            } catch (Exception ex) {
                // Any failure is logged and rethrown as KDBizException, which carries only the
                // original message.
                LogFactory.getLog(MetaDesigner.class).error("[faf]index model delete from table", ex);
                throw new KDBizException(ex.getMessage());
            }
        }
    }

    /**
     * 清空表数据
     *
     * @param dataBaseType
     * @param tableNumber
     */
    public static void clearTableData(DataBaseType dataBaseType, String tableNumber) {
        // This mirrors deleteFormTable but uses TRUNCATE, so both tables stay in place and only
        // their rows are removed.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(tableNumber);
        if (entityType != null) {
            try {
                DBRoute dbRoute = DBRoute.of(dataBaseType.getDBRoute());
                DBType dbType = DB.getDBType(dbRoute);
                if (Objects.equals(dbType.getValue(), DBType.ClickHouse.getValue())) {
                    DB.execute(DBRoute.of(entityType.getDBRouteKey()), String.format("/*dialect*/ TRUNCATE TABLE IF EXISTS %s_r3;", entityType.getAlias()));
                    DB.execute(DBRoute.of(entityType.getDBRouteKey()), String.format("/*dialect*/ TRUNCATE TABLE IF EXISTS %s;", entityType.getAlias()));
                } else {
                    if (DB.exitsTable(dbRoute, entityType.getAlias() + "_r3")) {
                        DB.execute(DBRoute.of(entityType.getDBRouteKey()), String.format("TRUNCATE TABLE %s_r3;", entityType.getAlias()));
                    }
                    if (DB.exitsTable(dbRoute, entityType.getAlias())) {
                        DB.execute(DBRoute.of(entityType.getDBRouteKey()), String.format("TRUNCATE TABLE %s;", entityType.getAlias()));
                    }
                }
            } catch (Exception ex) {
                LogFactory.getLog(MetaDesigner.class).error("faf.exception.clear table data.", ex);
                throw new KDBizException(ex.getMessage());
            }
        }
    }

    private static void deleteFormMeta(DataBaseType dataBaseType, String number) {
        // The form's id is found from its number and passed to the devportal page deletion
        // together with the business unit and app ids of this database type.
        String formid = MetadataDao.getIdByNumber(number, MetaCategory.Form);
        Map<String, Object> result = new DevportalUtilProxy().deletePage(formid, dataBaseType.getBizUnitId(),
                Boolean.FALSE, dataBaseType.getBizAppId(), "0", "PAGE_TYPE",
                "bos_formmeta");
        // The call counts as failed only when a message is present and success is missing or
        // false; a null result or one without a message is treated as success.
        if (result != null && result.get("message") != null
                && (result.get("success") == null || !(Boolean) result.get("success"))) {
            // The error text is the message followed by the rebuildruntimemeta text, or by nothing
            // when that entry is absent.
            throw new KDBizException(String.format("%1$s%2$s",
                    result.get("message").toString(),
                    result.get("rebuildruntimemeta") != null ? result.get("rebuildruntimemeta").toString() : ""));
        }
    }
}
