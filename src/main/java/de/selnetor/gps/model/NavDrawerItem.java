/*
 * Holds one navigation drawer entry: a title, an icon value and an item type, plus one payload
 * chosen by the constructor used, either a vehicle array, a group array with its child count, or a
 * counter with a JSON attribute object. Payload fields a constructor skips keep their defaults, so
 * their getters return null, 0, "0" or false.
 */
package de.selnetor.gps.model;

import org.json.JSONArray;
import org.json.JSONObject;

public class NavDrawerItem {


    private JSONArray allVehicles;
    private JSONArray group;
    private String title;
    private int icon;
    private int itemType;
    private int childrenCount;
    /**
     * Starts as the string "0" rather than null, so getCount returns text even for items built by
     * the first two constructors.
     */
    private String count = "0";
    // boolean to set visibility of the counter
    private boolean isCounterVisible = false;
    private JSONObject attr;

    /**
     * Sets only the vehicle array; group and attr stay null, childrenCount is 0 and the counter
     * stays hidden.
     */
    public NavDrawerItem(String title, int icon, int itemType, JSONArray allVehicles) {
        this.title = title;
        this.icon = icon;
        this.itemType = itemType;
        this.allVehicles = allVehicles;
    }
    /**
     * Stores the group array and its child count; allVehicles and attr stay null.
     */
    public NavDrawerItem(String title, int icon, int itemType, JSONArray group, int childrenCount) {
        this.title = title;
        this.icon = icon;
        this.itemType = itemType;
        this.group = group;
        this.childrenCount = childrenCount;
    }

    /**
     * The count is stored as given, so passing null replaces the "0" default.
     */
    public NavDrawerItem(String title, int icon, int itemType, boolean isCounterVisible, String count, JSONObject attr){
        this.title = title;
        this.icon = icon;
        this.isCounterVisible = isCounterVisible;
        this.count = count;
        this.attr = attr;
        this.itemType = itemType;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }

    public int getItemType() { return itemType; }

    /**
     * Returns 0 unless set by the group constructor or setChildrenCount; unlike the other getters
     * it has no get prefix.
     */
    public int childrenCount() {return childrenCount;}

    public JSONObject getAttr() {
        return attr;
    }

    public JSONArray getGroup(){return this.group;}

    public JSONArray getAllVehicles(){return this.allVehicles;}

    public String getCount(){
        return this.count;
    }

    public boolean getCounterVisibility(){
        return this.isCounterVisible;
    }

    public void setAttr(JSONObject attr) {
        this.attr = attr;
    }

    public void setGroup(JSONArray group) {
        this.group = group;
    }

    public void setAllVehicles(JSONArray allVehicles) {
        this.allVehicles = allVehicles;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    public void setChildrenCount(int childrenCount) {
        this.childrenCount = childrenCount;
    }

    public void setCount(String count){
        this.count = count;
    }

    /**
     * Changes visibility only; the counter text is changed separately through setCount.
     */
    public void setCounterVisibility(boolean isCounterVisible){
        this.isCounterVisible = isCounterVisible;
    }
}
