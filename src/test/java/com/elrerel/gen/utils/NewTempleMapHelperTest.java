/*
 * Unit tests for NewTempleMapHelper that pin down how a Lane filters the items added to it, how an
 * item's properties match keys ignoring case, and that main prints the current time in
 * milliseconds.
 */
package com.elrerel.gen.utils;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import com.elrerel.gen.utils.NewTempleMapHelper.*;

public class NewTempleMapHelperTest
{
    private static LaneDrawableItems item(int id, LANE_ITEM_TYPE type)
    {
        return new LaneDrawableItems(id, type, "item" + id, null, COLOR.DEFAULT);
    }

    @Test
    public void laneKeepsItsItemsInOrder()
    {
        Lane lane = new Lane();
        // The dummy keeps the undefined id on purpose, since the test expects a dummy to be kept
        // even though a vehicle with that id is dropped.
        LaneDrawableItems dummy = item(Misc.getUndefInt(), LANE_ITEM_TYPE.DUMMY);
        LaneDrawableItems vehicle = item(5, LANE_ITEM_TYPE.VEHICLE);
        lane.addLaneItem(null);
        lane.addLaneItem(item(Misc.getUndefInt(), LANE_ITEM_TYPE.VEHICLE));
        // After a null item and an undefined-id vehicle, the list is expected to stay null rather
        // than empty.
        assertNull(lane.getLaneItem());
        lane.addLaneItem(dummy);
        lane.addLaneItem(vehicle);
        assertEquals(java.util.List.of(dummy, vehicle), lane.getLaneItem());
    }

    @Test
    public void propertiesMatchKeysIgnoringCase()
    {
        LaneDrawableItems vehicle = item(5, LANE_ITEM_TYPE.VEHICLE);
        vehicle.addProperty("speed", "30");
        // "Speed" is expected to replace the value of "speed" in place, and the empty and null
        // keys to be skipped, so "icon" lands at index 1.
        vehicle.addProperty("Speed", "40");
        vehicle.addProperty("", "1");
        vehicle.addProperty(null, "1");
        vehicle.addProperty("icon", "bus");
        assertEquals("40", vehicle.getProperty("SPEED"));
        assertEquals(0, vehicle.getPropertyIndex("speed"));
        assertEquals(1, vehicle.getPropertyIndex("ICON"));
        assertNull(vehicle.getProperty("colour"));
        assertTrue(Misc.isUndef(vehicle.getPropertyIndex("colour")));
        assertTrue(Misc.isUndef(vehicle.getPropertyIndex("")));
    }

    @Test
    public void mainPrintsTheTime()
    {
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        long before = System.currentTimeMillis();
        System.setOut(new PrintStream(printed));
        try
        {
            NewTempleMapHelper.main(new String[0]);
        }
        finally
        {
            // Restored in finally so that a throwing main does not leave later output captured.
            System.setOut(stdout);
        }
        // main must print nothing but the time, which has to fall between the moments taken before
        // and after the call.
        long time = Long.parseLong(printed.toString().trim());
        assertTrue(before <= time && time <= System.currentTimeMillis());
    }
}
