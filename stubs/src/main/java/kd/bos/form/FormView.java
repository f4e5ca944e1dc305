// Stand-in for the host platform's API (kd.bos): a form view over a model of the form's metadata; hands out controls by key and records the notifications it shows.
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.stub.MetadataLoader;

public class FormView {

    private final AbstractFormDataModel model;
    private final Map<String, Control> controls = new HashMap<>();
    private final List<String> notifications = new ArrayList<>();

    /** Opens the form: a new model of the form's metadata entity. */
    public FormView(String formId) {
        this.model = new AbstractFormDataModel(MetadataLoader.load(formId)) {};
    }

    /** Attaches a plug-in: it gets this view and hears the model's value changes. */
    public void addPlugin(AbstractFormPlugin plugin) {
        plugin.setView(this);
        model.addPropertyChangedListener(plugin::propertyChanged);
    }

    public AbstractFormDataModel getModel() {
        return model;
    }

    /** An entry's grid, a basedata or combo field's edit, else a plain control (a button). */
    public Control getControl(String key) {
        return controls.computeIfAbsent(key, k -> {
            if (model.getDataEntityType().getAllEntities().containsKey(k)) {
                return new EntryGrid(k, model);
            }
            IDataEntityProperty property = model.getDataEntityType().findProperty(k);
            if (property instanceof BasedataProp) {
                return new BasedataEdit(k, property);
            }
            return property instanceof ComboProp ? new ComboEdit(k) : new Control(k);
        });
    }

    public void showTipNotification(String message) {
        notifications.add("tip: " + message);
    }

    public void showSuccessNotification(String message) {
        notifications.add("success: " + message);
    }

    public void updateView() {
    }

    /** What the view showed, in order. */
    public List<String> getNotifications() {
        return notifications;
    }
}
