// Stand-in for the host platform's API (kd.bos): the event before a form operation runs; its source is the operation.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeDoOperationEventArgs extends EventObject {

    public BeforeDoOperationEventArgs(Object operation) {
        super(operation);
    }
}
