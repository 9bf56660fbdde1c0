package com.obvarel.usa_shopping_global_shipping.config.controls;

/**
 * One row of the shopping cart. The price is kept as the item's text, e.g. "$1,50".
 */
public class ShoppingCartItem {

    private String name;
    private String price;
    private int count;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
