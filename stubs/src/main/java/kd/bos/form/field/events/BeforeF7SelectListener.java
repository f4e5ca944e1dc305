// Stand-in for the host platform's API (kd.bos): listener called before a basedata field's list (F7) opens.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent evt);
}
