/*
 * Exposes the ParsingUtils.ServerSearchConditions a control uses for server-side filtering.
 */
package com.obvarel.usa_shopping_global_shipping.interfaces;

import com.obvarel.usa_shopping_global_shipping.utils.ParsingUtils;

public interface ServerFilteredControl {
    ParsingUtils.ServerSearchConditions getServerSearchConditions();
}
