package kd.macc.faf.olap.driver.bcm;

import kd.macc.faf.olap.driver.OlapRequest;
import kd.macc.faf.olap.driver.RequestAbstractFactory;

/**
 * BCM 请求工厂
 */
public class BcmRequestFactory extends RequestAbstractFactory<BcmOlapRequestParam> {

    @Override
    public OlapRequest<BcmOlapRequestParam> createRequest() {
        return new BcmOlapRequest();
    }

    @Override
    public BcmOlapRequestParam createOlapRequestParam() {
        return new BcmOlapRequestParam();
    }
}
