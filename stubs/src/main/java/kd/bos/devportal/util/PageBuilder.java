// Stand-in for the Kingdee Cosmic platform's PageBuilder: checks the number and name of a new page.
package kd.bos.devportal.util;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;

public class PageBuilder {

    /**
     * The problems with a new page's number and name (empty when none): the number must be a letter-led identifier
     * of letters, digits and "_" of at most 36 characters not used by another form, and the name must be given.
     */
    public static StringBuilder validateNameAndNumber(String number, LocaleString name, boolean isExtend) {
        StringBuilder errors = new StringBuilder();
        if (number == null || !number.matches("[A-Za-z][A-Za-z0-9_]*")) {
            errors.append(String.format("编码“%s”只能由字母、数字和下划线组成，且以字母开头。", number));
        } else if (number.length() > 36) {
            errors.append(String.format("编码“%s”长度不能超过36。", number));
        } else if (MetadataDao.getIdByNumber(number, MetaCategory.Form) != null) {
            errors.append(String.format("编码“%s”已存在。", number));
        }
        if (name == null || name.getLocaleValue() == null || name.getLocaleValue().trim().isEmpty()) {
            errors.append("名称不能为空。");
        }
        return errors;
    }
}
