// Stand-in for the Kingdee Cosmic platform's algo CustomizedInput: an Input whose rows the project's class produces.
package kd.bos.algo;

import java.util.Iterator;

public interface CustomizedInput extends Input {

    RowMeta getRowMeta();

    /** The rows, laid out by getRowMeta(). */
    Iterator<Object[]> createIterator();

    /** Called once the rows have been read. */
    void close();
}
