package kd.macc.faf.olap.driver.epm;

import kd.macc.faf.olap.driver.OlapRequest;
import kd.macc.faf.olap.driver.RequestAbstractFactory;

/**
 * EPM 请求工厂
 */
public class EpmRequestFactory extends RequestAbstractFactory<EpmOlapRequestParam> {

    @Override
    public OlapRequest<EpmOlapRequestParam> createRequest() {
        return new EpmOlapRequest();
    }

    @Override
    public EpmOlapRequestParam createOlapRequestParam() {
        return new EpmOlapRequestParam();
    }
}
