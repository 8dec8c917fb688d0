/*
 * Checks Utils' IPv4 and empty-string tests and a hex round trip.
 */
package com.elrerel.rfid.processor;

import static org.junit.Assert.*;

import org.junit.Test;

public class UtilsTest
{
    @Test
    public void rules()
    {
        assertTrue(Utils.isIpv4("127.0.0.1"));
        assertTrue(Utils.isIpv4("255.0.10.0"));
        assertFalse(Utils.isIpv4("localhost"));
        assertFalse(Utils.isIpv4("1.2.3"));
        assertFalse(Utils.isIpv4("256.1.1.1"));
        // This value splits into four parts, but the empty one fails the 1 to 3 digit match.
        assertFalse(Utils.isIpv4("1..2.3"));
        assertFalse(Utils.isIpv4(null));
        assertTrue(Utils.isNull(null));
        assertTrue(Utils.isNull(""));
        assertFalse(Utils.isNull("0"));
        byte[] data = Utils.HexStringToByteArray("7fafbc94");
        assertArrayEquals(new byte[] { 0x7F, (byte) 0xAF, (byte) 0xBC, (byte) 0x94 }, data);
        assertEquals("7FAFBC94", Utils.ByteArrayToHexString(data));
    }
}
