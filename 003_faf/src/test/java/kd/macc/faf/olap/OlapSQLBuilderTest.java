package kd.macc.faf.olap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.macc.faf.enums.OlapFromServiceEnum;

class OlapSQLBuilderTest {

    @Test
    void buildsTheSelectWithRowKeyDimsBeforeTransDims() {
        OlapSQLBuilder builder = new OlapSQLBuilder("CUBE1", OlapFromServiceEnum.BCM)
                .addRowKeyDims(Arrays.asList("Entity", "Account", "Period"))
                .addTransDims(Collections.singletonList("Account"))
                .addRowKeyDims(Collections.singletonList("Account"))
                .addDimFilter("Period", Arrays.asList("M01", "M02"))
                .addDimFilter("Period", Arrays.asList("M02", "M03"));

        SelectCommandInfo select = builder.buildSelectCommandInfo();
        assertEquals(Arrays.asList("Entity", "Period", "Account"), select.getDims());
        assertEquals(Collections.singletonList(OlapSQLBuilder.DEFAULT_MEASURE), select.getMeasures());
        // 同一维度的过滤取交集
        assertEquals(Collections.singletonList("M02"), select.getFilters().get("Period"));
        // 转换维度不参与分组
        assertArrayEquals(new String[]{"Entity", "Period"}, builder.getGroupByFields());

        // 副本的过滤独立于原查询
        OlapSQLBuilder copy = builder.copy().addDimFilter("Entity", Collections.singletonList("E1"));
        assertFalse(builder.getDimFilters().containsKey("Entity"));
        assertTrue(copy.validate());
    }

    @Test
    void refusesAnIncompleteSelect() {
        assertFalse(new OlapSQLBuilder(" ", OlapFromServiceEnum.EPM)
                .addRowKeyDims(Collections.singletonList("Entity")).validate());
        assertFalse(new OlapSQLBuilder("1001", OlapFromServiceEnum.EPM).validate());
        assertFalse(new OlapSQLBuilder("1001", OlapFromServiceEnum.EPM)
                .addRowKeyDims(Collections.singletonList("Entity")).setMeasures().validate());

        OlapSQLBuilder noMembers = new OlapSQLBuilder("1001", OlapFromServiceEnum.EPM)
                .addRowKeyDims(Collections.singletonList("Entity"))
                .addDimFilter("Entity", Collections.singletonList("E1"))
                .addDimFilter("Entity", Collections.singletonList("E2"));
        assertFalse(noMembers.validate());
        assertThrows(KDBizException.class, noMembers::buildSelectCommandInfo);
    }
}
