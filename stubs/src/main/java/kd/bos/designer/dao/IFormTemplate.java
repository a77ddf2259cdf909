// Stand-in for the Kingdee Cosmic platform's IFormTemplate: a new form and its entity made from a form template.
package kd.bos.designer.dao;

import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

public interface IFormTemplate {

    FormMetadata getFormMetadata();

    EntityMetadata getEntityMetadata();
}
