package kd.macc.faf.report;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * 报表定义列维度成员的编码：成员名称、编号以逗号分隔存放，其中的逗号等字符以 %XX（UTF-8 字节）存放，取出时还原。
 */
public final class FAFMemberCodeUtils {

    private FAFMemberCodeUtils() {
    }

    public static String decode(String code) {
        if (code == null || code.indexOf('%') < 0) {
            return code;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < code.length()) {
            char c = code.charAt(i);
            if (c == '%' && i + 2 < code.length() && isHex(code.charAt(i + 1)) && isHex(code.charAt(i + 2))) {
                bytes.write(Integer.parseInt(code.substring(i + 1, i + 3), 16));
                i += 3;
                continue;
            }
            if (bytes.size() > 0) {
                sb.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                bytes.reset();
            }
            sb.append(c);
            i++;
        }
        if (bytes.size() > 0) {
            sb.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        }
        return sb.toString();
    }

    private static boolean isHex(char c) {
        return Character.digit(c, 16) >= 0;
    }
}
