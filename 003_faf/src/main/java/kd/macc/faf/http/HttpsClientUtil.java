/*
 * Sends JSON bodies by HTTP POST through one pooled Apache HttpClient that the static block builds
 * once when the class loads. That block makes a TLS 1.2 socket factory from a default SSL context
 * with the default hostname verifier, registers it beside a plain socket factory, caps the pool
 * and sets timeouts. executePost wraps the URL in an HttpPost and hands it to execute, which sets
 * headers, attaches the body, runs the call synchronously and reads the reply as UTF-8. All
 * callers share the one client, so the pool limits hold across every thread at once.
 */
package kd.macc.faf.http;

import java.io.IOException;
import java.util.Map;

import javax.net.ssl.SSLContext;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;

import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;

public class HttpsClientUtil {

    private static final Log logger = LogFactory.getLog(HttpsClientUtil.class);

    /**
     * Caps the whole pool; with MAX_PER_ROUTE at 5, four distinct hosts (20 / 5) can each hold
     * their full share at the same time.
     */
    private static final int MAX_TOTAL = 20;

    private static final int MAX_PER_ROUTE = 5;

    /**
     * Assigned only in the static block below and shared by every call to execute.
     */
    private static final CloseableHttpClient httpClient;

    static {
        // If building the context throws, the error is only logged and sslContext stays null.
        SSLContext sslContext = null;
        try {
            // 创建SSL安全连接（使用默认信任库）
            sslContext = new SSLContextBuilder()
                    .build();
        } catch (Exception e) {
            logger.error(e);
        }
        PlainConnectionSocketFactory socketFactory = PlainConnectionSocketFactory
                .getSocketFactory();
        // Checked only when the JVM runs with assertions enabled; otherwise a null context goes on
        // to the factory below.
        assert sslContext != null;
        // Allows TLSv1.2 only; the null cipher-suite argument leaves the suites to the context's
        // defaults.
        SSLConnectionSocketFactory factory = new SSLConnectionSocketFactory(sslContext,
                new String[]{"TLSv1.2"}, null, SSLConnectionSocketFactory.getDefaultHostnameVerifier());
        // 注册http套接字工厂
        Registry<ConnectionSocketFactory> registry = RegistryBuilder
                .<ConnectionSocketFactory>create().register("http", socketFactory)
                .register("https", factory).build();
        // The registry maps scheme names to factories, so the pool only opens connections for
        // "http" and "https" URLs.
        PoolingHttpClientConnectionManager poolingHttpClientConnectionManager = new PoolingHttpClientConnectionManager(registry);
        //设置整个连接池最大连接数
        poolingHttpClientConnectionManager.setMaxTotal(MAX_TOTAL);
        //同路由下并发连接数大小
        poolingHttpClientConnectionManager.setDefaultMaxPerRoute(MAX_PER_ROUTE);
        // 连接超时为5秒，读取超时为60秒
        RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(5000)
                .setSocketTimeout(60000).build();
        // 根据SSL安全连接与请求配置创建HTTP实例
        httpClient = HttpClients.custom()
                .setConnectionManager(poolingHttpClientConnectionManager)
                .setDefaultRequestConfig(requestConfig).build();
    }

    /**
     * Executes a HTTP POST request for the given URL.
     *
     * @param url       the request URL
     * @param json      the json body
     * @param headerMap the request headers
     * @return the response body, or null if there is none
     * @throws Exception the exception
     */
    public static String executePost(String url, String json, Map<String, String> headerMap)
            throws Exception {
        HttpPost httpPost = new HttpPost(url);
        return execute(json, headerMap, httpPost);
    }

    /**
     * Sends the json body with the given headers and reads the response as UTF-8.
     *
     * @param json       the json body
     * @param headerMap  the request headers
     * @param httpMethod the http method
     * @return the response body, or null if there is none
     * @throws IOException the io exception
     */
    private static String execute(String json, Map<String, String> headerMap,
                                  HttpEntityEnclosingRequestBase httpMethod) throws IOException {
        // Stays null when the response carries no entity, and that null is what callers get back.
        String responseContent = null;
        CloseableHttpResponse response = null;
        try {
            // header
            if (!CollectionUtils.isEmpty(headerMap)) {
                for (Map.Entry<String, String> map : headerMap.entrySet()) {
                    httpMethod.setHeader(map.getKey(), map.getValue());
                }
            }

            // APPLICATION_JSON sends Content-Type application/json with UTF-8; a null json is
            // rejected by StringEntity, and that exception is logged and rethrown below.
            StringEntity se = new StringEntity(json, ContentType.APPLICATION_JSON);
            httpMethod.setEntity(se);
            // 执行请求操作，并拿到结果（同步阻塞）
            response = httpClient.execute(httpMethod);
            // 获取结果实体
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                // 按指定编码转换结果实体为String类型
                responseContent = EntityUtils.toString(entity, "UTF-8");
            }
        } catch (Exception e) {
            // Rethrowing a caught Exception compiles under the IOException clause because the try
            // body throws only IOException or unchecked exceptions.
            logger.error("发送HTTP出错：" + e.getMessage(), e);
            throw e;
        } finally {
            // 释放链接
            if (response != null) {
                try {
                    // The body was already read in full by EntityUtils.toString, so closing hands
                    // the connection back to the pool; a failure here is logged without its stack
                    // trace and does not change the returned content.
                    response.close();
                } catch (IOException e) {
                    logger.error("关闭连接报错:" + e.getMessage());
                }
            }
        }
        return responseContent;
    }


}
