package stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.time.LocalDateTime;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.TreeSet;

/**
 * A stand-in for the RFID access controller device, which is not here: a small TCP server on
 * 127.0.0.1 that answers the frames RFIDController sends (see ../shared/JOBS.md). It keeps the
 * cards it holds, relays 9..12, the TCP configuration it was given and a log with one record for
 * each enroll and delete, and prints one line for each thing it does.
 * Start it with: java stubs/RFIDDeviceStub.java 5020
 */
public class RFIDDeviceStub
{
    private final ServerSocket serverSocket;
    private final TreeSet<String> cards = new TreeSet<String>();
    private final boolean[] relays = new boolean[4];
    private final ArrayDeque<byte[]> log = new ArrayDeque<byte[]>();
    private String tcpConfiguration;
    private int frameCount;
    private volatile Socket connection;

    public RFIDDeviceStub(int port) throws IOException
    {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    public static void main(String[] args) throws IOException
    {
        RFIDDeviceStub stub = new RFIDDeviceStub(Integer.parseInt(args[0]));
        System.out.println("device stand-in listening on 127.0.0.1:" + stub.getPort());
        stub.serve();
    }

    public int getPort()
    {
        return serverSocket.getLocalPort();
    }

    /**
     * Serves in a background thread, for tests.
     */
    public void start()
    {
        Thread thread = new Thread(this::serve);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Stops listening and closes the connection being served, as a device that is switched off.
     */
    public void stop() throws IOException
    {
        serverSocket.close();
        if (connection != null)
            connection.close();
    }

    /**
     * Serves one connection after another until stopped.
     */
    public void serve()
    {
        while (!serverSocket.isClosed())
        {
            try (Socket socket = serverSocket.accept())
            {
                connection = socket;
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true)
                {
                    byte[] header = new byte[6];
                    in.readFully(header);
                    byte[] body = new byte[((header[4] & 0xFF) << 8) | (header[5] & 0xFF)];
                    in.readFully(body);
                    byte[] reply = answer(header, body);
                    if (reply != null)
                        socket.getOutputStream().write(reply);
                }
            }
            catch (IOException ex)
            {
                // the connection (or the server) was closed
            }
        }
    }

    private synchronized byte[] answer(byte[] header, byte[] body)
    {
        frameCount++;
        String frame = hex(header) + hex(body);
        ByteBuffer data = ByteBuffer.wrap(body);
        int function = body.length > 2 ? body[1] : 0;
        if (function == 0x42 && body.length == 7 && (body[2] == 1 || body[2] == 2))
        {
            String card = hex(Arrays.copyOfRange(body, 3, 7));
            if (body[2] == 1)
                cards.add(card);
            else
                cards.remove(card);
            LocalDateTime now = LocalDateTime.now();
            log.add(ByteBuffer.allocate(13).put((byte) 1).put(body, 3, 4).put(new byte[2])
                    .put(new byte[] { (byte) now.getDayOfMonth(), (byte) now.getMonthValue(), (byte) (now.getYear() % 100),
                            (byte) now.getHour(), (byte) now.getMinute(), (byte) now.getSecond() }).array());
            System.out.println(frame + (body[2] == 1 ? ": enrolled " : ": deleted ") + card);
            return ByteBuffer.allocate(6 + body.length).put(header).put(body).array();
        }
        if (function == 0x42 && body[2] == 3)
        {
            System.out.println(frame + ": holds " + cards.size() + " cards");
            return ByteBuffer.allocate(11).put(header(5)).put(body, 0, 3).putShort((short) cards.size()).array();
        }
        if (function == 0x18)
        {
            byte[] record = log.poll();
            System.out.println(frame + ": log " + (record == null ? "empty" : hex(record)));
            return record != null ? record : new byte[] { body[0], 0x18 };
        }
        if (function == 0x0F && body.length > 7)
        {
            // relays from the start address, their number, a byte count, then the bits, lowest first
            int start = data.getShort(2);
            for (int i = 0; i < data.getShort(4); i++)
            {
                if (start + i >= 9 && start + i <= 12)
                    relays[start + i - 9] = (body[7 + i / 8] >> (i % 8) & 1) == 1;
            }
            System.out.println(frame + ": relays 9..12 on: " + Arrays.toString(relays));
            return ByteBuffer.allocate(12).put(header(6)).put(body, 0, 6).array();
        }
        if (function == 0x10 && body.length >= 13)
        {
            tcpConfiguration = (body[7] & 0xFF) + "." + (body[8] & 0xFF) + "." + (body[9] & 0xFF) + "." + (body[10] & 0xFF)
                    + ":" + (data.getShort(11) & 0xFFFF);
            System.out.println(frame + ": TCP configuration " + tcpConfiguration);
            return ByteBuffer.allocate(12).put(header(6)).put(body, 0, 6).array();
        }
        System.out.println(frame + ": unknown frame, no answer");
        return null;
    }

    public synchronized TreeSet<String> getCards()
    {
        return new TreeSet<String>(cards);
    }

    public synchronized boolean isRelayOn(int relay)
    {
        return relays[relay - 9];
    }

    public synchronized String getTcpConfiguration()
    {
        return tcpConfiguration;
    }

    public synchronized int getFrameCount()
    {
        return frameCount;
    }

    private static byte[] header(int count)
    {
        return new byte[] { 0, 0, 0, 0, 0, (byte) count };
    }

    private static String hex(byte[] bytes)
    {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes)
            text.append(String.format("%02X", b));
        return text.toString();
    }
}
