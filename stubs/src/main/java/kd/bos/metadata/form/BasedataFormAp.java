// Stand-in for the Kingdee Cosmic platform's BasedataFormAp: the form root of a base-data form, which also holds its list metadata.
package kd.bos.metadata.form;

public class BasedataFormAp extends FormAp {

    private FormMetadata listMeta;

    public FormMetadata getListMeta() {
        return listMeta;
    }

    public void setListMeta(FormMetadata listMeta) {
        this.listMeta = listMeta;
    }

}
