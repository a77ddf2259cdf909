// Stand-in for the Kingdee Cosmic platform's algo CustomizedOutput: an Output the project's class writes; a commit
// calls open(), write(row) for every row, then close().
package kd.bos.algo;

public interface CustomizedOutput extends Output {

    RowMeta getRowMeta();

    boolean isSingleParallel();

    void open();

    void write(Object[] row);

    void close();
}
