/*
 * Receives an activity result as an SBundle and returns a boolean.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

   public interface WaitActivityResult
    {
        boolean onActivityResult(SBundle sBundle);
    }
