/*
 * Holds the nine text fields of one list row and builds rows from an XML response.
 * getListItemsFromXML hands the XML string, the list/item path, a rule map, the list/total path
 * and the total array to XMLWrapper.parseXml. It then turns each returned map into an SListItem
 * through the setters. getFieldByTag later reads a field back by its bracketed tag name, and clone
 * with copyTo duplicates a row under another control id.
 */
package com.obvarel.usa_shopping_global_shipping.ui.view;

import com.obvarel.usa_shopping_global_shipping.config.controls.XMLWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SListItem extends SValue {
    /**
     * Every field starts as an empty string, so a row that never had a setter called returns ""
     * from getFieldByTag rather than null.
     */
    private String header1="",image1="",details1="",header2="",image2="",details2="",name="",price="",details3="";


    /**
     * Copies all nine fields through the setters after the base copy; a field added to the class
     * must also be added here, or clones lose it.
     */
    protected final void copyTo(SListItem obj) {
        super.copyTo(obj);
        obj.setHeader1(header1);
        obj.setImage1(image1);
        obj.setDetails1(details1);
        obj.setHeader2(header2);
        obj.setImage2(image2);
        obj.setDetails2(details2);
        obj.setName(name);
        obj.setPrice(price);
        obj.setDetails3(details3);
    }

    @Override
    public SListItem clone (String controlId) {
        SListItem item = new SListItem();
        copyTo(item);
        item.setControlId(controlId);
        return item;
    }

    public void setHeader1(String header1) {
        this.header1 = header1;
    }

    public void setImage1(String image1) {
        this.image1 = image1;
    }

    public void setDetails1(String details1) {
        this.details1 = details1;
    }

    public void setHeader2(String header2) {
        this.header2 = header2;
    }

    public void setImage2(String image2) {
        this.image2 = image2;
    }

    public void setDetails2(String details2) {
        this.details2 = details2;
    }

    public void setDetails3(String details3) {
        this.details3 = details3;
    }


    public static List<SListItem> getListItemsFromXML (String xmlString,int total[])
    {
        List<SListItem> list = new ArrayList<>();
        // Keys and values are identical here, and the val.get calls below read the parsed values
        // back under these same names.
        Map<String,String> listRules = new HashMap<>();
        listRules.put("Header1","Header1");
        listRules.put("Image1","Image1");
        listRules.put("Details1","Details1");
        listRules.put("Header2","Header2");
        listRules.put("Image2","Image2");
        listRules.put("Details2","Details2");
        listRules.put("Details3","Details3");
        listRules.put("Name","Name");
        listRules.put("Price","Price");
        ArrayList<Map> result =  XMLWrapper.parseXml(xmlString,"list/item", listRules,"list/total",total);
        for (Map value : result) {
            // The unchecked cast throws ClassCastException if parseXml returns a Map that is not a
            // HashMap. A tag missing from an entry makes get return null, and that null replaces
            // the empty-string default.
            HashMap<String,String> val =  (HashMap<String,String>)value;
            SListItem listItem = new SListItem();
            listItem.setDetails1(val.get("Details1"));
            listItem.setDetails2(val.get("Details2"));
            listItem.setDetails3(val.get("Details3"));
            listItem.setHeader1(val.get("Header1"));
            listItem.setHeader2(val.get("Header2"));
            listItem.setImage1(val.get("Image1"));
            listItem.setImage2(val.get("Image2"));
            listItem.setName(val.get("Name"));
            listItem.setPrice(val.get("Price"));
            list.add(listItem);
        }
        return list;
    }

    /**
     * Matching includes the angle brackets and is case-sensitive: "<Price>" returns price, while
     * "Price" or any unknown tag falls through and returns "". A null tag throws at the first
     * equals call.
     */
    public String getFieldByTag (String tag)
    {
        String str = "";
        if(tag.equals("<Header1>"))
        {
            str = header1;
        }
        else if(tag.equals("<Header2>"))
        {
            str = header2;
        }
        else if(tag.equals("<Details1>"))
        {
            str = details1;
        }
        else if(tag.equals("<Details2>"))
        {
            str = details2;
        }
        else if(tag.equals("<Details3>"))
        {
            str = details3;
        }
        else if(tag.equals("<Image1>"))
        {
            str = image1;
        }
        else if(tag.equals("<Image2>"))
        {
            str = image2;
        }
        else if(tag.equals("<Name>"))
        {
            str = name;
        }
        else if(tag.equals("<Price>"))
        {
            str = price;
        }
        return str;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPrice(String price) {
        this.price = price;
    }
}
