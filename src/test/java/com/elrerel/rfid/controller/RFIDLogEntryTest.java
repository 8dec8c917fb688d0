/*
 * Checks how an RFIDLogEntry reads a hex record, and that short or missing records leave both
 * fields null.
 */
package com.elrerel.rfid.controller;

import static org.junit.Assert.*;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

import com.elrerel.rfid.controller.RFIDController.RFIDLogEntry;

public class RFIDLogEntryTest
{
    @Test
    public void parsesARecordAndLeavesAShortOneUnset()
    {
        // After a leading byte, the 8-digit card id and four zero digits come day 0C, month 0C,
        // year 1A, hour 05 and minute 28, which match the date the test expects.
        RFIDLogEntry entry = new RFIDLogEntry("017FAFBC9400000C0C1A052800");
        assertEquals("7FAFBC94", entry.getCardId());
        assertEquals(new GregorianCalendar(2026, Calendar.DECEMBER, 12, 5, 40, 0).getTime(), entry.getDatetime());
        for (String shortRecord : new String[] { "0123456789ABCDEF01234567", "", null })
        {
            entry = new RFIDLogEntry(shortRecord);
            assertNull(entry.getCardId());
            assertNull(entry.getDatetime());
        }
    }
}
