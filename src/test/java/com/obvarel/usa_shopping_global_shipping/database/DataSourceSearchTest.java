package com.obvarel.usa_shopping_global_shipping.database;

import static org.junit.Assert.assertEquals;

import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.UiDriver;
import com.obvarel.usa_shopping_global_shipping.config.AdvancedSearchCondition;
import com.obvarel.usa_shopping_global_shipping.config.WhereItem;
import com.obvarel.usa_shopping_global_shipping.config.controls.AdvancedControl;
import com.obvarel.usa_shopping_global_shipping.config.controls.SnappiiButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The search rules the lists rest on, on the shipped config's local Stores source: the gallery's
 * simple search and where clauses with each text condition, joined by AND and OR.
 */
@RunWith(RobolectricTestRunner.class)
public class DataSourceSearchTest {

    @Before
    public void stores() throws Exception {
        UiDriver.startApp();
        store("Corner Shop", "shop");
        store("Shipping Hub", "shipping");
        store("Post Office", "post");
        store("Book Shop", "shop");
    }

    private static void store(String name, String category) throws Exception {
        Map<String, String> row = new HashMap<String, String>();
        row.put("name", name);
        row.put("category", category);
        DataSourceManager.getInstance().add(2, row);
    }

    private static List<String> names(SelectDataQuery query) throws Exception {
        List<String> names = new ArrayList<String>();
        for (DatasourceItem item : DataSourceManager.getInstance().selectSync(query).getItems()) {
            names.add(item.getRawValues().get("name"));
        }
        names.sort(null);
        return names;
    }

    private static WhereItem where(String fieldId, AdvancedSearchCondition condition, String value, String comparator) {
        DataField field = SnappiiApplication.getConfig().getDataSourceById(2).getFieldById(fieldId);
        return new WhereItem(field, condition, value, comparator);
    }

    private static List<String> names(WhereItem... where) throws Exception {
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(2);
        query.setWhereItems(Arrays.asList(where));
        return names(query);
    }

    @Test
    public void simpleSearchMatchesAnySearchableFieldIgnoringCase() throws Exception {
        AdvancedControl gallery = null;
        for (SnappiiButton tab : SnappiiApplication.getConfig().getTabs()) {
            if ("Gallery".equals(tab.getName())) {
                gallery = (AdvancedControl) tab.getControls().get(0);
            }
        }
        assertEquals(Arrays.asList("Book Shop", "Corner Shop", "Shipping Hub"), names(gallery.getSimpleSearchQuery("SH", null)));
        assertEquals(Arrays.asList("Post Office"), names(gallery.getSimpleSearchQuery("post", null)));
    }

    @Test
    public void whereClausesFilterByEachConditionAndJoinByAndOr() throws Exception {
        assertEquals(Arrays.asList("Book Shop", "Corner Shop"), names(where("category", AdvancedSearchCondition.EQUALS, "shop", "AND")));
        assertEquals(Arrays.asList("Post Office", "Shipping Hub"), names(where("category", AdvancedSearchCondition.NOT_EQUALS, "shop", "AND")));
        assertEquals(Arrays.asList("Book Shop", "Corner Shop", "Shipping Hub"), names(where("category", AdvancedSearchCondition.CONTAINS, "sh", "AND")));
        assertEquals(Arrays.asList("Post Office"), names(where("category", AdvancedSearchCondition.DOES_NOT_CONTAIN, "sh", "AND")));

        assertEquals(Arrays.asList("Corner Shop"), names(where("category", AdvancedSearchCondition.EQUALS, "shop", "AND"),
                where("name", AdvancedSearchCondition.CONTAINS, "corner", "AND")));
        assertEquals(Arrays.asList("Book Shop", "Corner Shop", "Post Office"), names(where("category", AdvancedSearchCondition.EQUALS, "shop", "OR"),
                where("name", AdvancedSearchCondition.CONTAINS, "office", "AND")));
    }
}
