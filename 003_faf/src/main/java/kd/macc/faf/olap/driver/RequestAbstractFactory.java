package kd.macc.faf.olap.driver;

/**
 * OLAP 来源服务请求工厂：成对创建请求和它的参数
 *
 * @param <T> 请求参数类型
 */
public abstract class RequestAbstractFactory<T extends OlapRequestParam> {

    public abstract OlapRequest<T> createRequest();

    public abstract T createOlapRequestParam();
}
