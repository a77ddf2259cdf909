package kd.macc.faf.fas.formula;

import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;

/**
 * 公式字符流：按需从 Reader 读字符，读过的字符留在 buffer 中（未用的格为 0）
 */
public class SimpleCharStream {

    public char[] buffer = new char[4096];

    private final Reader reader;
    /** 已读入 buffer 的字符数 */
    private int count;

    /**
     * @param startLine   公式首行的行号（词法单元的行列由 FormulaCalculatorTokenManager 从 1 起算）
     * @param startColumn 公式首列的列号
     */
    public SimpleCharStream(Reader reader, int startLine, int startColumn) {
        this.reader = reader;
    }

    /**
     * @return 下一个字符
     * @throws IOException 已到末尾
     */
    public char readChar() throws IOException {
        int c = reader.read();
        if (c < 0) {
            throw new IOException("end of stream");
        }
        if (count == buffer.length) {
            buffer = Arrays.copyOf(buffer, buffer.length * 2);
        }
        buffer[count++] = (char) c;
        return (char) c;
    }
}
