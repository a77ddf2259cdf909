package kd.macc.faf.fas.service.factory;

import kd.macc.faf.common.FAFSystemParamHelper;
import kd.macc.faf.fas.service.ICalculateService;
import kd.macc.faf.fas.service.impl.FAFIndexAlgoCalculateServiceImpl;
import kd.macc.faf.fas.service.impl.FAFIndexAlgoxCalculateServiceImpl;

/**
 * 指标计算服务：按应用参数“use_culcalgox”用 AlgoX（默认）或 Algo 计算，每次一个新的服务（AlgoX 服务带自己的作业会话）
 */
public class FAFIndexServiceFactory {

    public static ICalculateService getCalculateService() {
        if (Boolean.TRUE.equals(FAFSystemParamHelper.useAlgoX())) {
            return new FAFIndexAlgoxCalculateServiceImpl();
        }
        return new FAFIndexAlgoCalculateServiceImpl();
    }
}
