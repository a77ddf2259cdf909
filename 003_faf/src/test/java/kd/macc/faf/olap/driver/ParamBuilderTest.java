package kd.macc.faf.olap.driver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.macc.faf.enums.OlapFromServiceEnum;
import kd.macc.faf.olap.driver.bcm.BcmOlapRequestParam;
import kd.macc.faf.olap.driver.epm.EpmOlapRequestParam;

class ParamBuilderTest {

    private static final String PARAM = "{\"system\":11,\"model\":22,\"dataset\":33,\"orgview\":44,\"cube\":\"CUBE1\"}";

    @Test
    void readsTheSettingsOfEachSource() {
        EpmOlapRequestParam epm = assertInstanceOf(EpmOlapRequestParam.class,
                ParamBuilder.getParam(OlapFromServiceEnum.EPM, PARAM));
        assertEquals(11L, epm.getModuleId());
        assertEquals(22L, epm.getModelId());
        assertEquals(33L, epm.getDatasetId());

        BcmOlapRequestParam bcm = assertInstanceOf(BcmOlapRequestParam.class,
                ParamBuilder.getParam(OlapFromServiceEnum.BCM, PARAM));
        assertEquals(11L, bcm.getModuleId());
        assertEquals(44L, bcm.getOrgViewId());
        assertEquals("CUBE1", bcm.getCubeCatelog());

        // 未设置的项保持为空
        BcmOlapRequestParam partial = (BcmOlapRequestParam) ParamBuilder.getParam(OlapFromServiceEnum.BCM, "{\"system\":1}");
        assertNull(partial.getOrgViewId());
        assertNull(partial.getCubeCatelog());
        assertInstanceOf(EpmOlapRequestParam.class, ParamBuilder.getParam(OlapFromServiceEnum.EPM));
    }

    @Test
    void refusesANonOlapSource() {
        assertThrows(KDBizException.class, () -> ParamBuilder.getParam(null, PARAM));
        assertThrows(KDBizException.class, () -> ParamBuilder.getParam(OlapFromServiceEnum.getEnum("1")));
    }
}
