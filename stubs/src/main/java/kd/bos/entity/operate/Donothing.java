// Stand-in for the Kingdee Cosmic platform's Donothing: the "do nothing" operation type: runs only its plug-ins and the form's operation events.
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Donothing extends FormOperate {
}
