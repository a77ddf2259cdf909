package kd.macc.faf.util;

import java.util.zip.CRC32;

/**
 * CRC32 校验码工具：维度映射关系按源维度 JSON 的 CRC32 值（sourcedimcrc）快速筛选分录
 */
public final class CRC32CodeUtils {

    private CRC32CodeUtils() {
    }

    /**
     * 计算字节数组的 CRC32 值
     *
     * @param bytes 字节数组
     * @return CRC32 值（0 ~ 2^32-1）
     */
    public static long encode(byte[] bytes) {
        CRC32 crc32 = new CRC32();
        crc32.update(bytes);
        return crc32.getValue();
    }
}
