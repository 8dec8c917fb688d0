package com.elrerel.rfid.controller;

import static org.junit.Assert.*;

import java.util.Date;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import com.elrerel.rfid.controller.RFIDController.RFIDCard;
import com.elrerel.rfid.controller.RFIDController.RFIDLogEntry;

import stubs.RFIDDeviceStub;

public class RFIDControllerTest
{
    /**
     * One device and one controller serve every test, so cards, log records and relay states carry
     * over; the tests therefore use relative counts and their own card ids.
     */
    private static RFIDDeviceStub device;
    private static RFIDController controller;

    /**
     * Guards against hangs, such as the log-draining loop below never seeing an empty log.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(20);

    @BeforeClass
    public static void startDevice() throws Exception
    {
        // Port 0 lets the system choose a free port, which is read back through getPort.
        device = new RFIDDeviceStub(0);
        device.start();
        controller = RFIDController.getController("127.0.0.1", device.getPort());
        controller.open();
    }

    @AfterClass
    public static void stopDevice() throws Exception
    {
        controller.close();
        device.stop();
    }

    @Test
    public void enrollAndDelete()
    {
        assertTrue(controller.enroll(new RFIDCard(null, "00000A01")));
        assertTrue(controller.enroll(new RFIDCard(null, "00000A02")));
        assertTrue(controller.delete(new RFIDCard(null, "00000A01")));
        Set<String> cards = device.getCards();
        assertTrue(cards.contains("00000A02"));
        assertFalse(cards.contains("00000A01"));
    }

    @Test
    public void getLogGivesTheEnroll()
    {
        // Drains records left by earlier tests; an empty log is expected to give an entry whose
        // card id is null.
        while (controller.getLog().getCardId() != null)
            ;
        assertTrue(controller.enroll(new RFIDCard(null, "7FAFBC94")));
        long enrolled = System.currentTimeMillis() / 60000;
        RFIDLogEntry entry = controller.getLog();
        assertEquals("7FAFBC94", entry.getCardId());
        // Compared in minutes with a delta of 1, because a minute can roll over between the enroll
        // and the reading.
        assertEquals(enrolled, entry.getDatetime().getTime() / 60000, 1);
    }

    @Test
    public void relayOnOffAndReset()
    {
        assertTrue(controller.relayOn());
        // The test expects relayOn to switch relay 9, and relayReset to switch relays 9 to 12 off.
        assertTrue(device.isRelayOn(9));
        assertNotNull(controller.relayOff());
        assertFalse(device.isRelayOn(9));
        assertTrue(controller.relayOn());
        assertTrue(controller.relayReset());
        for (int relay = 9; relay <= 12; relay++)
            assertFalse(device.isRelayOn(relay));
    }

    @Test
    public void registeredCountFollowsEnrollAndDelete()
    {
        int before = Integer.parseInt(controller.getRegisteredCount());
        controller.enroll(new RFIDCard(null, "00000C01"));
        controller.enroll(new RFIDCard(null, "00000C02"));
        assertEquals(String.valueOf(before + 2), controller.getRegisteredCount());
        controller.delete(new RFIDCard(null, "00000C01"));
        assertEquals(String.valueOf(before + 1), controller.getRegisteredCount());
    }

    @Test
    public void setTcpConfigurationSendsAddressAndPort()
    {
        assertNotNull(controller.setTcpConfiguration());
        assertEquals("127.0.0.1:" + device.getPort(), device.getTcpConfiguration());
    }

    @Test
    public void cardFromEpc()
    {
        // A 24-digit EPC gives its last 8 digits as the card id, while the 6-digit "D1A2B3" gives
        // null and enroll refuses it.
        RFIDCard card = new RFIDCard("E2801160600002040000D1A2");
        assertEquals("0000D1A2", card.getCardId());
        assertTrue(controller.enroll(card));
        assertTrue(device.getCards().contains("0000D1A2"));
        card = new RFIDCard("D1A2B3");
        assertNull(card.getCardId());
        assertFalse(controller.enroll(card));
    }

    @Test
    public void mainEnrollsACard()
    {
        RFIDController.main(new String[] { "127.0.0.1", String.valueOf(device.getPort()), "enroll", "E2801160600002040000E1E2" });
        assertTrue(device.getCards().contains("0000E1E2"));
    }

    @Test
    public void cardIdOfAnotherLengthIsNotSent()
    {
        int frames = device.getFrameCount();
        assertFalse(controller.enroll(new RFIDCard(null, "7FAFBC9")));
        assertFalse(controller.delete(new RFIDCard(null, "7FAFBC940")));
        // An unchanged frame count shows that ids of 7 and 9 digits are refused before anything is
        // sent.
        assertEquals(frames, device.getFrameCount());
    }

    @Test
    public void getControllerSharesOneControllerPerIpv4Address()
    {
        // A host name is not accepted, and the same IPv4 address returns the same instance even
        // with another port.
        assertNull(RFIDController.getController("localhost", device.getPort()));
        assertSame(controller, RFIDController.getController("127.0.0.1", 1));
    }

    @Test
    public void commandsFailWhileTheDeviceIsOffAndWorkWhenItIsBack() throws Exception
    {
        int port = device.getPort();
        assertNotNull(controller.getRegisteredCount());
        device.stop();
        // Asked twice so that a second failure must also give null rather than hang; the new stub
        // reuses the port so the controller can reach it again.
        assertNull(controller.getRegisteredCount());
        assertNull(controller.getRegisteredCount());
        device = new RFIDDeviceStub(port);
        device.start();
        assertNotNull(controller.getRegisteredCount());
    }

    @Test
    public void commandWithoutOpenConnects()
    {
        controller.close();
        // After close, the command is expected to connect on its own.
        assertTrue(controller.enroll(new RFIDCard(null, "00000B01")));
        assertTrue(device.getCards().contains("00000B01"));
    }
}
