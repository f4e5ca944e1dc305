package kd.bos.stub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import com.alibaba.fastjson.JSON;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BillEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

class StoreTest {

    @BeforeEach
    void setUp() {
        Jdbc.reset();
        HostRunner.save(JSON.parseObject("{'test_material': [{'id': 1, 'number': 'M1', 'name': 'Steel'}],"
            + "'test_bill': [{'id': 10, 'billno': 'B1', 'entry': [{'material': 1, 'qty': 2},"
            + " {'material': 1, 'qty': 3, 'subentry': [{'note': 'x'}]}]}]}"));
    }

    @Test
    void savedBillReloadsWithEntriesReferencesAndParents() {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(10L, "test_bill");
        assertTrue(bill.getDataEntityType() instanceof BillEntityType);
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entry");
        assertEquals(2, entries.size());
        DynamicObject row = entries.get(1);
        assertEquals("M1", row.getString("material.number"));
        assertEquals(1L, row.get("material_id"));
        assertEquals(0, new BigDecimal(3).compareTo((BigDecimal) row.get("qty")));
        DynamicObject sub = row.getDynamicObjectCollection("subentry").get(0);
        assertEquals("x", sub.getString("note"));
        assertSame(row, sub.getParent());
        assertSame(bill, row.getParent());
        assertEquals(2, row.getInt("seq"));
    }

    @Test
    void queryWithEntryFilterGivesMatchingEntryRows() {
        DynamicObjectCollection rows = QueryServiceHelper.query("test_bill", "id, entry.qty as q, entry.material",
            new QFilter("entry.qty", "=", 3).toArray());
        assertEquals(1, rows.size());
        assertEquals(10L, rows.get(0).getLong("id"));
        assertEquals(0, new BigDecimal(3).compareTo((BigDecimal) rows.get(0).get("q")));
        assertEquals(1L, rows.get(0).get("entry.material"));
    }
}
