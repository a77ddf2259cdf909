// Stand-in for the Kingdee Cosmic platform's IReportView: a shown report form (filter, then the report's rows).
package kd.bos.report;

import kd.bos.form.IFormView;

public interface IReportView extends IFormView {
}
