// Stand-in for the host platform's API (kd.bos): the grid of an entry; selectRows() is what the user's selection does.
package kd.bos.form.control;

import kd.bos.entity.datamodel.AbstractFormDataModel;

public class EntryGrid extends Control {

    private final AbstractFormDataModel model;
    private int[] selectRows = new int[0];

    public EntryGrid(String key, AbstractFormDataModel model) {
        super(key);
        this.model = model;
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    /** Selects the rows; the last one becomes the entry's focus row (-1 when none). */
    public void selectRows(int... rows) {
        this.selectRows = rows;
        model.setEntryCurrentRowIndex(getKey(), rows.length == 0 ? -1 : rows[rows.length - 1]);
    }

    public EntryState getEntryState() {
        return new EntryState(model.getEntryCurrentRowIndex(getKey()));
    }
}
