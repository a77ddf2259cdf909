// Stand-in for the Kingdee Cosmic platform's FilterObject: a built filter, as the text of its QFilter.
package kd.bos.entity.filter;

public class FilterObject {

    private final String filter;

    public FilterObject(String filter) {
        this.filter = filter;
    }

    public String getFilter() {
        return filter;
    }
}
