// Stand-in for the Kingdee Cosmic platform's FormConfig: a form's runtime configuration, here its caption.
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;

public class FormConfig {

    private final LocaleString caption;

    public FormConfig(LocaleString caption) {
        this.caption = caption;
    }

    public LocaleString getCaption() {
        return caption;
    }
}
