/*
 * Deprecated form plugin that adds nothing to AbstractFormPlugin's default behavior.
 */
package kd.macc.faf.dataextract.formplugin;

import kd.bos.form.plugin.AbstractFormPlugin;

@Deprecated
public class FAFTaskPreviewEdit extends AbstractFormPlugin {
}
