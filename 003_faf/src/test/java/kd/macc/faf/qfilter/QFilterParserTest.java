package kd.macc.faf.qfilter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;

/** QFilterParser builds a QFilter from a filter condition only for a valid entity; EntityTypeWrapper reads keys by key type. */
class QFilterParserTest {

    private static DynamicObject row(MainEntityType type, String billno, String amount) {
        DynamicObject row = new DynamicObject(type);
        row.set("id", 1L);
        row.set("billno", billno);
        row.set("amount", new BigDecimal(amount));
        return row;
    }

    @Test
    void conditionOnAValidEntityBecomesAFilterOtherwiseNull() {
        MainEntityType type = EntityMetadataCache.getDataEntityType("faf_qfilter_parser_bill");
        FilterCondition condition = SerializationUtils.fromJsonString("{\"filterRow\":["
                + "{\"fieldName\":\"amount\",\"compareType\":\"62\",\"value\":[{\"value\":\"10\"}],\"leftBracket\":\"(\"},"
                + "{\"fieldName\":\"billno\",\"compareType\":\"211\",\"value\":[{\"value\":\"A\"}],\"logic\":\"1\",\"rightBracket\":\")\"},"
                + "{\"fieldName\":\"billno\",\"compareType\":\"83\",\"value\":[{\"value\":\"A-2\"}],\"logic\":\"0\"}]}", FilterCondition.class);
        QFilter filter = new QFilterParser(new EntityTypeWrapper(type.getName())).parse(condition);
        assertTrue(filter.test(row(type, "B-1", "11")));
        assertTrue(filter.test(row(type, "A-1", "1")));
        assertFalse(filter.test(row(type, "A-2", "1")));
        assertFalse(filter.test(row(type, "B-1", "10")));

        FilterCondition broken = SerializationUtils.fromJsonString(
                "{\"filterRow\":[{\"fieldName\":\"billno\",\"compareType\":\"999\"}]}", FilterCondition.class);
        assertNull(new QFilterParser(new EntityTypeWrapper(type.getName())).parse(broken), "a build error gives null");
        assertNull(new QFilterParser(new EntityTypeWrapper(type.getName())).parse(null));
        assertNull(new QFilterParser(null).parse(condition));
        assertNull(new QFilterParser(new EntityTypeWrapper(null)).parse(condition), "no entity type");
    }

    @Test
    void primaryKeyValuesFollowTheKeyType() {
        MainEntityType longKeyed = EntityMetadataCache.getDataEntityType("faf_qfilter_long_key");
        longKeyed.registerSimple("billno", "B-1");
        EntityTypeWrapper longKey = new EntityTypeWrapper(longKeyed.getName());
        assertTrue(longKey.isPKValueEqualsLongZero("0"));
        assertFalse(longKey.isPKValueEqualsLongZero("12"));
        assertTrue(longKey.isPKValueEqualsLongZero("x"), "a key that is no number counts as zero");
        assertEquals(12L, longKey.convertPKValue("12"));
        assertEquals(0L, longKey.convertPKValue("x"));
        assertTrue(longKey.containsProperty("billno"));
        assertFalse(longKey.containsProperty("nothing"));
        assertFalse(longKey.containsProperty(""));

        MainEntityType textKeyed = EntityMetadataCache.getDataEntityType("faf_qfilter_text_key");
        textKeyed.registerSimple("id", "K-1");
        EntityTypeWrapper textKey = new EntityTypeWrapper(textKeyed.getName());
        assertFalse(textKey.isPKValueEqualsLongZero("0"));
        assertEquals("12", textKey.convertPKValue("12"));

        EntityTypeWrapper invalid = new EntityTypeWrapper(null);
        assertNull(invalid.getPrimaryKey());
        assertFalse(invalid.containsProperty("billno"));
    }
}
