/*
 * Tests CommonDao against a test_item table that is created and refilled with rows g1 to g5 once
 * before all tests. Keys are set in mixed case and one key names no column, so insert has to match
 * columns case-insensitively and skip unknown keys. All tests share the table. The rollback test
 * therefore uses its own rowguid tx, and the update test changes only g2's name, which the page
 * test never reads.
 */
package com.quaralia.core.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.quaralia.core.BaseEntity;
import com.quaralia.core.EpointFrameDsManager;
import com.quaralia.core.annotation.Entity;
import com.quaralia.core.grammar.Record;
import com.quaralia.database.peisistence.crud.impl.model.PageData;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CommonDaoTest
{
    /**
     * Binds the entity to test_item with rowguid as key; dao.find looks rows up by that key.
     */
    @Entity(table = "test_item", id = {"rowguid" })
    public static class TestItem extends BaseEntity
    {
        private static final long serialVersionUID = 1L;
    }

    private static final CommonDao dao = CommonDao.getInstance();

    @BeforeAll
    static void table() {
        dao.execute("create table if not exists test_item (rowguid varchar(50) primary key, itemname varchar(50), ordernum int)");
        // Clears rows from earlier runs so the five inserts do not collide on the primary key.
        dao.execute("delete from test_item");
        for (int i = 1; i <= 5; i++) {
            TestItem item = new TestItem();
            item.set("RowGuid", "g" + i);
            item.set("ItemName", "item" + i);
            item.set("ordernum", i);
            // notacolumn has no column in the table; insert has to pass over it rather than fail.
            item.set("notacolumn", "ignored");
            dao.insert(item);
        }
    }

    @Test
    void entityInsertedIsFoundByKeyWithCaseInsensitiveKeys() {
        TestItem found = dao.find(TestItem.class, "g2");
        assertEquals(TestItem.class, found.getClass());
        assertEquals("item2", found.getStr("ITEMNAME"));
        assertEquals(2, found.getInt("OrderNum"));
        found.set("itemname", "changed");
        dao.update(found);
        assertEquals("changed", dao.queryString("select itemname from test_item where rowguid = ?", "g2"));
    }

    @Test
    void pageIsSortedAndCountsAllRows() {
        // ordernum > 1 leaves rows 2 to 5, so the row count is 4. Sorted descending they are g5,
        // g4, g3, g2. The first 1 acts as a row offset: skipping one and taking two gives g4 then
        // g3.
        PageData<Record> page = dao.findPage("select * from test_item where ordernum > ?", Record.class, 1, 2, "ordernum", "desc", 1);
        assertEquals(4, page.getRowCount());
        assertEquals("g4", page.getList().get(0).get("ROWGUID"));
        assertEquals("g3", page.getList().get(1).getStr("rowguid"));
        // -1, -1 turn paging off and return all five rows; with no sort the order is not fixed, so
        // only the size is checked.
        List<Record> all = dao.findPage("select * from test_item", Record.class, -1, -1, null, null).getList();
        assertEquals(5, all.size());
    }

    @Test
    void rollbackLeavesNoRow() {
        // Between begin and close the insert and the count share one transaction, which is why the
        // count sees the uncommitted row; close sits in finally so a failed assertion still
        // releases it.
        EpointFrameDsManager.begin(null);
        try {
            TestItem item = new TestItem();
            item.set("rowguid", "tx");
            dao.insert(item);
            assertEquals(1, dao.queryInt("select count(*) from test_item where rowguid = ?", "tx"));
            EpointFrameDsManager.rollback();
        }
        finally {
            EpointFrameDsManager.close();
        }
        // After rollback the key finds nothing, and find answers null rather than throwing.
        assertNull(dao.find(TestItem.class, "tx"));
    }
}
