package kd.mpscmm.mscommon.writeoff.common.util;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Form plug-in helpers.
 */
public class FormUtils {

    /**
     * Registers the plug-in as the F7 listener of the basedata fields.
     */
    public static <T extends AbstractFormPlugin & BeforeF7SelectListener> void addF7Listener(T plugin, String... keys) {
        addF7Listener(plugin, plugin, keys);
    }

    /**
     * Registers the listener for the F7 of the plug-in's basedata fields.
     */
    public static void addF7Listener(BeforeF7SelectListener listener, AbstractFormPlugin plugin, String... keys) {
        for (String key : keys) {
            ((BasedataEdit) plugin.getView().getControl(key)).addBeforeF7SelectListener(listener);
        }
    }

    /**
     * @return key of the control that raised the event
     */
    public static String getControlEventKey(EventObject e) {
        return ((Control) e.getSource()).getKey();
    }
}
