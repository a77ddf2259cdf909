package kd.macc.faf.budget.dto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.macc.faf.enums.FAFDimensionTypeEnum;

/** Row checks of an uploaded index-budget sheet: which rows are taken and why the others are refused. */
class AgentBudgetDataUploadDTOTest {

    private static AgentIndexBudgetDTO dimension(long pk, String number, FAFDimensionTypeEnum type) {
        AgentIndexBudgetDTO dto = new AgentIndexBudgetDTO();
        dto.setPkId(pk);
        dto.setNumber(number);
        dto.setName(number);
        dto.setType(type.getCode());
        return dto;
    }

    private static AgentBudgetDataUploadDTO upload() {
        // a base-data dimension (department), an enum dimension (channel) and the budget target column
        return new AgentBudgetDataUploadDTO(Arrays.asList(
                dimension(11L, "dept", FAFDimensionTypeEnum.DATABASE),
                dimension(12L, "channel", FAFDimensionTypeEnum.DENUMS),
                dimension(0L, "btarget", FAFDimensionTypeEnum.OTHER)));
    }

    private static List<Object> row(Object... values) {
        return new ArrayList<>(Arrays.asList(values));
    }

    @Test
    void rowsWithSomeDimensionAreTakenOnceAndEmptyOrRepeatedRowsRefused() {
        AgentBudgetDataUploadDTO upload = upload();
        upload.validateAndAddRowData(row(101L, "A", "1000"), 4);
        upload.validateAndAddRowData(row(-1L, "", ""), 5);       // only an unknown department number
        upload.validateAndAddRowData(row(0L, "", ""), 6);        // nothing, and the channel is required
        upload.validateAndAddRowData(row(101L, "A", "1000"), 7); // repeats row 4
        upload.validateAndAddRowData(row(-1L, "B", ""), 8);      // a channel is enough for the row to be taken

        assertEquals(2, upload.getSuccessDataRows().size());
        assertEquals(row(101L, "A", "1000"), upload.getSuccessDataRows().get(0).getSuccessDataRows());
        assertEquals(row(-1L, "B", ""), upload.getSuccessDataRows().get(1).getSuccessDataRows());

        List<AgentBudgetDataUploadDTO.FailedRowData> failed = upload.getFailedDataRows();
        assertEquals(3, failed.size());
        assertEquals(5, failed.get(0).getRowIndex());
        assertEquals("第5行:dept对应编号的数据不存在", failed.get(0).getFailMessage());
        assertEquals("第6行:channel对应的枚举值数据不存在", failed.get(1).getFailMessage());
        assertEquals("第7行与第4行的源维度数据重复", failed.get(2).getFailMessage());

        upload.validateAndAddRowData(row(-1L, "B", ""), 9);      // repeats row 8, the second row taken
        assertEquals("第9行与第8行的源维度数据重复", upload.getFailedDataRows().get(3).getFailMessage());
    }

    @Test
    void aRowWithEveryDimensionEmptyOrOfTheWrongWidthIsRefused() {
        AgentBudgetDataUploadDTO upload = new AgentBudgetDataUploadDTO(Arrays.asList(
                dimension(11L, "dept", FAFDimensionTypeEnum.DATABASE),
                dimension(0L, "btarget", FAFDimensionTypeEnum.OTHER)));
        upload.validateAndAddRowData(row(0L, ""), 4);
        upload.validateAndAddRowData(row(101L), 5);

        assertTrue(upload.getSuccessDataRows().isEmpty());
        assertEquals("第4行:源维度不能全部为空", upload.getFailedDataRows().get(0).getFailMessage());
        assertEquals("第5行数据结构错误", upload.getFailedDataRows().get(1).getFailMessage());
    }
}
