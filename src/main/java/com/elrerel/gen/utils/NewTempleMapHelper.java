/*
 * Models lanes built from drawable items, each item carrying a small table of named string
 * properties whose keys match ignoring case. A Lane accepts items through addLaneItem, which drops
 * null items and drops non-DUMMY items whose id Misc reports as undefined. Each LaneDrawableItems
 * holds an id, a LANE_ITEM_TYPE, a name, an icon and a COLOR, set by its constructor or its
 * setters. Its property methods both go through getPropertyIndex, which returns Misc's undefined
 * int for a missing key, so addProperty can either update in place or append. Lists are created
 * only on the first add, so their getters may return null before then.
 */
package com.elrerel.gen.utils;

import java.util.ArrayList;

public class NewTempleMapHelper
{
    public static enum COLOR
    {
        DEFAULT,RED,YELLOW,GREEN,ORAGE, PURPLE, BROWN ;
    }
    public static enum LANE_ITEM_TYPE
    {
        DUMMY,VEHICLE,SOURCE,DESTINATION
    }

    public static class CustomizationInfo
    {
    }
    private ArrayList<Lane> lanes = null ;

    public static class Lane
    {
        /**
         * Stays null until addLaneItem first accepts an item.
         */
        private ArrayList<LaneDrawableItems> laneItems = null ;
        private COLOR color = COLOR.DEFAULT ;
        private int queueLength = Misc.getUndefInt() ;
        private LaneDrawableItems src = null ;
        private LaneDrawableItems dest = null ;

        public void addLaneItem(LaneDrawableItems drawableItem)
        {
            if (drawableItem == null)
                return ;
            // DUMMY items are the only ones kept without a defined id; any other type whose id
            // Misc.isUndef reports as undefined is silently dropped.
            if (drawableItem.getType() != LANE_ITEM_TYPE.DUMMY &&  Misc.isUndef(drawableItem.getId()))
                return ;
            if (laneItems == null)
                laneItems = new ArrayList<LaneDrawableItems>() ;
            laneItems.add(drawableItem) ;
        }

        /**
         * Returns the internal list itself rather than a copy, or null when no item has been
         * accepted yet.
         */
        public ArrayList<LaneDrawableItems> getLaneItem()
        {
            return laneItems ;
        }
    }
            public static class LaneDrawableItems
            {
                private int id;

                public LaneDrawableItems(int id, LANE_ITEM_TYPE type, String name, String icon, COLOR laneColor) {
                    this.id = id;
                    this.type = type;
                    this.name = name;
                    this.icon = icon;
                    this.laneColor = laneColor;
                }

                private LANE_ITEM_TYPE type;
                private String name;
                private String icon;
                private COLOR laneColor = COLOR.DEFAULT;
                /**
                 * Each key appears at most once, because addProperty updates an existing entry
                 * rather than appending a second one.
                 */
                private ArrayList<Pair<String, String>> properties = null;// name - value pair

                /**
                 * Linear search for the first entry whose key equals the argument ignoring case. A
                 * null or empty key, a null list or no match all give Misc.getUndefInt(), which
                 * callers test with Misc.isUndef.
                 */
                public int getPropertyIndex(String key) {
                    if (key == null || key.length() <= 0)
                        return Misc.getUndefInt();
                    // A null list gives a size of 0, so the loop body never touches it.
                    for (int i = 0, is = (this.properties == null ? 0 : this.properties.size()); i < is; i++) {
                        if (this.properties.get(i) != null && key.equalsIgnoreCase(this.properties.get(i).first))
                            return i;
                    }
                    return Misc.getUndefInt();
                }

                public void addProperty(String key, String value) {
                    if (key == null || key.length() <= 0)
                        return;
                    int index = getPropertyIndex(key);
                    // Example: addProperty("Speed","10") then addProperty("SPEED","20") leaves one
                    // entry with key "Speed" and value "20", so the first spelling of the key is
                    // the one kept.
                    if (Misc.isUndef(index)) {
                        if (properties == null) {
                            properties = new ArrayList<Pair<String, String>>();
                        }
                        properties.add(new Pair<String, String>(key, value));
                    } else {
                        // The Pair's second field is assigned directly, changing the stored entry
                        // in place.
                        properties.get(index).second = value;
                    }
                }

                /**
                 * Returns null both when the key is absent and when the stored value is null; the
                 * two cases look the same to a caller.
                 */
                public String getProperty(String key) {
                    String value = null;
                    int index = getPropertyIndex(key);
                    if (!Misc.isUndef(index)) {
                        value = properties.get(index).second;
                    }
                    return value;
                }

                public int getId() {
                    return id;
                }

                public LANE_ITEM_TYPE getType() {
                    return type;
                }

                public String getName() {
                    return name;
                }

                public String getIcon() {
                    return icon;
                }

                public COLOR getLaneColor() {
                    return laneColor;
                }

                public void setId(int id) {
                    this.id = id;
                }

                public void setType(LANE_ITEM_TYPE type) {
                    this.type = type;
                }

                public void setName(String name) {
                    this.name = name;
                }

                public void setIcon(String icon) {
                    this.icon = icon;
                }

                public void setLaneColor(COLOR laneColor) {
                    this.laneColor = laneColor;
                }
            }
            public static void main(String[] args)
            {
                System.out.println(System.currentTimeMillis());
            }
        }
