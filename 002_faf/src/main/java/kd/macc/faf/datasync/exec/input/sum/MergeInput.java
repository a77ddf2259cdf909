/*
 * Holds two arrays of algo Input objects, one for detail data and one for summed data, set through
 * the constructors or setters; no copy is taken, so callers share the arrays they pass in.
 */
package kd.macc.faf.datasync.exec.input.sum;

import kd.bos.algo.Input;

public class MergeInput {
    private Input[] detailInput;
    private Input[] sumInput;

    public MergeInput() {
    }

    public MergeInput(Input[] detailInput) {
        this.detailInput = detailInput;
    }

    public MergeInput(Input[] detailInput, Input[] sumInput) {
        this.detailInput = detailInput;
        this.sumInput = sumInput;
    }

    public Input[] getDetailInput() {
        return detailInput;
    }

    public void setDetailInput(Input[] detailInput) {
        this.detailInput = detailInput;
    }

    public Input[] getSumInput() {
        return sumInput;
    }

    public void setSumInput(Input[] sumInput) {
        this.sumInput = sumInput;
    }
}
