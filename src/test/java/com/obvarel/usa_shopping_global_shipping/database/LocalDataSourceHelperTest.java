package com.obvarel.usa_shopping_global_shipping.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LocalDataSourceHelperTest {

    private LocalDataSourceHelper helper;

    @Before
    public void open() {
        helper = LocalDataSourceHelper.getHelper(RuntimeEnvironment.getApplication());
    }

    @After
    public void close() {
        helper.close();
    }

    private static Map<String, String> row(String... kv) {
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put(kv[i], kv[i + 1]);
        }
        return map;
    }

    @Test
    public void rowsAreAddedMergedSelectedAndRemovedPerDataSource() throws Exception {
        Integer first = helper.add(7, 1, row("name", "Lamp", "price", "10"));
        Integer second = helper.add(7, 1, row("name", "Desk", "price", "90"));
        helper.add(8, 1, row("name", "Other source"));

        assertEquals(2, helper.select(7).size());
        helper.update(7, 2, first, row("price", "12"));
        assertEquals(row("name", "Lamp", "price", "12"), helper.selectOne(7, first).getDataMap());

        helper.remove(7, Arrays.asList(first, second));
        assertEquals(0, helper.select(7).size());
        List<DataSourceRecord> other = helper.select(8);
        assertEquals(1, other.size());
        assertNull(helper.selectOne(7, first));
    }

    @Test(expected = java.sql.SQLException.class)
    public void updatingAMissingRowFails() throws Exception {
        helper.update(7, 1, 12345, row("name", "none"));
    }
}
