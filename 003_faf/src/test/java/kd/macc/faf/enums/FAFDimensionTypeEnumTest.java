package kd.macc.faf.enums;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** eqScene: base-data and period dimensions are one scene; every other type only matches itself. */
class FAFDimensionTypeEnumTest {

    @Test
    void baseDataAndPeriodMatchEachOtherByCodeOrDimension() {
        assertTrue(FAFDimensionTypeEnum.DATABASE.eqScene("4"));
        assertTrue(FAFDimensionTypeEnum.PERIOD.eqScene("1"));
        assertTrue(FAFDimensionTypeEnum.PERIOD.eqScene(FAFDimensionTypeEnum.PERIOD));
        assertFalse(FAFDimensionTypeEnum.DATABASE.eqScene("2"));
        assertFalse(FAFDimensionTypeEnum.PERIOD.eqScene("5"));

        DynamicObject dimension = new DynamicObject(new DynamicObjectType("pa_dimension"));
        dimension.set(FAFDimensionTypeEnum.fieldname, "4");
        assertTrue(FAFDimensionTypeEnum.DATABASE.eqScene(dimension));
        assertFalse(FAFDimensionTypeEnum.DATE.eqScene(dimension));
    }

    @Test
    void otherTypesMatchOnlyThemselves() {
        assertTrue(FAFDimensionTypeEnum.ASSISTANTDATA.eqScene("2"));
        assertFalse(FAFDimensionTypeEnum.ASSISTANTDATA.eqScene("1"));
        assertFalse(FAFDimensionTypeEnum.DATE.eqScene("4"));
    }
}
