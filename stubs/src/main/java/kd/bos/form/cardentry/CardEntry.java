// Stand-in for the Kingdee Cosmic platform's CardEntry: an entry shown as cards (an entry grid of another look).
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
}
