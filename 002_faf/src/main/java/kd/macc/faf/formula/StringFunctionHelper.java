/*
 * Finds textual offset(index, n) calls with one regular expression and either extracts their parts
 * or rewrites them as flat names. getOffsetParams lists each call's whitespace-stripped text,
 * index number and signed offset; getOffsetCalExp replaces calls with names of the form
 * of_<index>_p<n> or of_<index>_n<n>; getAllOffsetCalExps chains the two to give the distinct
 * names.
 */
package kd.macc.faf.formula;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * 字符串函数助手类
 * 用于处理和转换特定的函数表达式
 */
public class StringFunctionHelper {
    public static final String OF_PREFIX = "of";
    public static final String OFFSET = "offset";
    public static final String INDEX_NUMBER = "indexNumber";
    public static final String OFFSET_FUN_STR = "offsetFunStr";
    public static final String SEPARATOR = "_";
    public static final String PLUS = "p";
    public static final String MINUS = "n";
    /**
     * Matches only lowercase offset, with a first argument containing no comma and a second
     * argument that is an integer with an optional minus; a leading plus sign or a nested call
     * with commas does not match.
     */
    private static final Pattern OFFSET_PATTERN = Pattern.compile("offset\\s*\\(\\s*([^,]+?)\\s*,\\s*(-?\\d+)\\s*\\)");
    /**
     * Example: "offset(A01, -2) + 1" becomes "of_A01_n2 + 1" and "offset(A01,3)" becomes
     * "of_A01_p3"; text outside matches is copied unchanged, and null returns null.
     */
    public static String getOffsetCalExp(String input) {
        if (input == null) {
            return null;
        }
        Matcher matcher = OFFSET_PATTERN.matcher(input);
        StringBuffer sb = new StringBuffer();

        while (matcher.find()) {
            String param1 = matcher.group(1).trim();
            String param2 = matcher.group(2).trim();
            // 生成新模式
            String replacement;
            if (param2.startsWith("-")) {
                replacement = OF_PREFIX + SEPARATOR + param1 + SEPARATOR + MINUS + param2.substring(1);
            } else {
                replacement = OF_PREFIX + SEPARATOR + param1 + SEPARATOR + PLUS + param2;
            }
            // quoteReplacement keeps any $ or backslash in the index number literal instead of
            // having it read as a group reference.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * Example: "offset( A01 , -2 )" gives {offsetFunStr: "offset(A01,-2)", indexNumber: "A01",
     * offset: "-2"}; null or empty input gives an empty list.
     */
    public static List<Map<String, String>> getOffsetParams(String input) {
        List<Map<String, String>> result = new ArrayList<>();
        if (input == null || input.isEmpty()) {
            return result;
        }
        Matcher matcher = OFFSET_PATTERN.matcher(input);

        while (matcher.find()) {
            Map<String, String> paramMap = new LinkedHashMap<>();

            String fullMatch = matcher.group(0).replaceAll("\\s+", "");
            paramMap.put(OFFSET_FUN_STR, fullMatch);
            String indexNumber = matcher.group(1).trim();
            paramMap.put(INDEX_NUMBER, indexNumber);
            String offset =  matcher.group(2).trim();
            paramMap.put(OFFSET, offset);
            result.add(paramMap);
        }
        return result;
    }

    public static Set<String> getAllOffsetCalExps(String input) {
        // Because the call text is stripped of whitespace before conversion, offset(A,1) and
        // offset( A ,1) produce the single entry of_A_p1.
        return  getOffsetParams(input).stream().map(offsetParamMap -> getOffsetCalExp(offsetParamMap.get(OFFSET_FUN_STR))).collect(Collectors.toSet())  ;
    }
}
