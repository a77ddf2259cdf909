/*
 * Business exception for an analysis model that has no data table, carrying a localized message
 * from the macc-faf-common resources.
 */
package kd.macc.faf.model.anamodel;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 分析模型未创建数据表异常
 */
public class TableNotCreatedException extends KDBizException {
    private static final long serialVersionUID = -2287648983341218901L;

    public TableNotCreatedException() {
        super(ResManager.loadKDString("分析模型未创建数据表。", "TableNotCreatedException_0", "macc-faf-common"));
    }
}
