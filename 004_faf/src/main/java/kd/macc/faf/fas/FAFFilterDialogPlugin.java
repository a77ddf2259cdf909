/*
 * Attaches no behaviour of its own beyond AbstractFormPlugin.
 */
package kd.macc.faf.fas;

import kd.bos.form.plugin.AbstractFormPlugin;

public class FAFFilterDialogPlugin extends AbstractFormPlugin {
}
