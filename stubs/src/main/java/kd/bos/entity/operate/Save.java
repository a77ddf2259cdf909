// Stand-in for the Kingdee Cosmic platform's Save: the "save" operation type (run from a form).
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Save extends FormOperate {
}
