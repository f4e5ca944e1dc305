// Stand-in for the host platform's API (kd.bos): the control of a basedata field; openF7() is what opening its list does.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;

public class BasedataEdit extends Control {

    private final IDataEntityProperty property;
    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();

    public BasedataEdit(String key, IDataEntityProperty property) {
        super(key);
        this.property = property;
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    /** Fires beforeF7Select on the listeners and returns the event with the filters they set. */
    public BeforeF7SelectEvent openF7() {
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(this, property, new ListShowParameter(), "click");
        for (BeforeF7SelectListener listener : f7Listeners) {
            listener.beforeF7Select(event);
        }
        return event;
    }
}
