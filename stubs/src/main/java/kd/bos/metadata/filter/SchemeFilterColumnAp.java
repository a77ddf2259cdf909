// Stand-in for the Kingdee Cosmic platform's SchemeFilterColumnAp: a column of the scheme-filter panel.
package kd.bos.metadata.filter;

public class SchemeFilterColumnAp extends FilterColumnAp {
}
