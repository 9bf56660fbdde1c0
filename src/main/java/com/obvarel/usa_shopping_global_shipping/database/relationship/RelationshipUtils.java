/*
 * Static helper that finds how one configured data source relates to another, reading both from
 * the application-wide Config.
 */
package com.obvarel.usa_shopping_global_shipping.database.relationship;

import com.obvarel.usa_shopping_global_shipping.SnappiiApplication;
import com.obvarel.usa_shopping_global_shipping.config.Config;
import com.obvarel.usa_shopping_global_shipping.database.DataSource;

import java.util.ArrayList;

public class RelationshipUtils {
    public static final String TAG = RelationshipUtils.class.getSimpleName();

    private RelationshipUtils() {

    }

    /**
     * Searches only the relationships stored on the data source named by dataSourceId. It returns
     * the first one whose parent id equals the parent data source's id. It returns null when both
     * ids are equal or when no relationship matches.
     */
    public static Relationship getRelationshipForDataSources(int dataSourceId, int parentDataSourceId) {

        Relationship result = null;
        if (dataSourceId != parentDataSourceId) {

            Config config = SnappiiApplication.getConfig();

            DataSource dataSource = config.getDataSourceById(dataSourceId);
            DataSource parentDataSource = config.getDataSourceById(parentDataSourceId);

            ArrayList<Relationship> relationships = dataSource.getRelationships();
            for (Relationship relation : relationships) {
                int parentDataSourceIdForRelation = Integer.valueOf(relation.getParentDataSourceId());
                if (parentDataSource.getId() == parentDataSourceIdForRelation) {
                    result = relation;
                    break;
                }
            }
        }
        return result;
    }

}
