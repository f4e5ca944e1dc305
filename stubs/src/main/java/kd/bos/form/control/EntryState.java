// Stand-in for the host platform's API (kd.bos): the state of an entry grid.
package kd.bos.form.control;

public class EntryState {

    private final int focusRow;

    EntryState(int focusRow) {
        this.focusRow = focusRow;
    }

    public int getFocusRow() {
        return focusRow;
    }
}
