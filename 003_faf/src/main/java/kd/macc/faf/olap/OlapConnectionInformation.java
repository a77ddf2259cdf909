package kd.macc.faf.olap;

import java.io.Serializable;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.macc.faf.enums.OlapFromServiceEnum;

/**
 * OLAP 数据连接信息（由 BCM/EPM 服务提供）
 * <p>
 * 服务返回的连接信息可以是 Map 或其 JSON 串（键：connectSerial、username、password），
 * 也可以直接是连接串。
 */
public class OlapConnectionInformation implements Serializable {

    private static final long serialVersionUID = 8137452712245139650L;

    private final String connectSerial;
    private final String username;
    private final String password;
    private final OlapFromServiceEnum fromService;

    public OlapConnectionInformation(Object connectInfo, OlapFromServiceEnum fromService) {
        this.fromService = fromService;
        Map<?, ?> infoMap = null;
        if (connectInfo instanceof Map) {
            infoMap = (Map<?, ?>) connectInfo;
        } else if (connectInfo instanceof String && ((String) connectInfo).trim().startsWith("{")) {
            infoMap = JSON.parseObject((String) connectInfo);
        }
        if (infoMap != null) {
            this.connectSerial = asString(infoMap.get("connectSerial"));
            this.username = asString(infoMap.get("username"));
            this.password = asString(infoMap.get("password"));
        } else {
            this.connectSerial = asString(connectInfo);
            this.username = null;
            this.password = null;
        }
        if (this.connectSerial == null || this.connectSerial.trim().isEmpty()) {
            throw new KDBizException(String.format(ResManager.loadKDString("%s 服务未提供有效的OLAP数据连接信息。",
                    "OlapConnectionInformation_0", "macc-faf-common"), fromService));
        }
    }

    private static String asString(Object value) {
        return value == null ? null : value.toString();
    }

    public String getConnectSerial() {
        return connectSerial;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public OlapFromServiceEnum getFromService() {
        return fromService;
    }

    @Override
    public String toString() {
        // 不输出密码
        return "OlapConnectionInformation{connectSerial='" + connectSerial + "', username='" + username
                + "', fromService=" + fromService + '}';
    }
}
