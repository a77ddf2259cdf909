// Stand-in for the Kingdee Cosmic platform's Control: a control of a form, known by its key; it knows its view and
// the listeners of its clicks.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

public class Control {

    private String key;
    private IFormView view;
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    public List<ClickListener> getClickListeners() {
        return clickListeners;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
