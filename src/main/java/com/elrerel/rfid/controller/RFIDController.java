/*
 * Drives an RFID controller over a TCP socket by sending hex-encoded binary commands and reading
 * back one reply for each. getController keeps one RFIDController per server address in a static
 * list. Each command method builds its bytes with Utils.HexStringToByteArray and hands them to
 * executeCommand. executeCommand reuses the open socket or reconnects through getConnection and
 * ConnectSocket, which share the socket, in and out fields, and it retries a failed exchange. The
 * nested RFIDCard and RFIDLogEntry carry a card's ids and a parsed log reply, and main runs one
 * command taken from the command line.
 */
package com.elrerel.rfid.controller;

import com.elrerel.gen.utils.Pair;
import com.elrerel.rfid.processor.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class RFIDController
{
    private String server;
    private int port;
    /**
     * Milliseconds that Connect sleeps between attempts; at 0, Thread.sleep(0) makes the retries
     * follow each other at once.
     */
    private int sleepTimeWhenConnectionNotAvail = 0;
    /**
     * Passed to setSoTimeout; a value of 0 means a read waits with no time limit for the device's
     * reply.
     */
    private int threadReadTimeOut = 0;
    /**
     * Lets a call that arrives while another executeCommand is running return null at once instead
     * of queuing.
     */
    private boolean isBusy = false;
    private int MAX_RETRY_COUNT = 3 ;
    private Socket socket;
    private OutputStream out = null;
    private InputStream in = null;

    /**
     * Shared by every caller of getController. Each server appears once, because getController
     * returns an existing entry before it adds a new one.
     */
    private static ArrayList<Pair<String, RFIDController>> controllerList = new ArrayList<Pair<String, RFIDController>>() ;

    // Private Constructor
    private RFIDController(String server, int port)
    {
        this.server = server;
        this.port = port;
    }

    /**
     * Server addresses are compared ignoring case. The port matters only when a controller is
     * created, so a later call with the same server and a different port gets the first
     * controller, still using its first port. A null or non-IPv4 server gives null. Being static
     * synchronized keeps two callers from registering the same server twice.
     */
    public static synchronized RFIDController getController(String server, int port)
    {
        if (Utils.isNull(server) || !Utils.isIpv4(server))
            return null;
        RFIDController controller = null ;
        for (int i = 0, is = controllerList == null ? 0 : controllerList.size() ; i < is ; i++)
        {
            Pair<String, RFIDController> controllerPair = controllerList.get(i) ;
            if (controllerPair != null && server.equalsIgnoreCase(controllerPair.first))
                return controllerPair.second ;
        }
        controller = new RFIDController(server, port) ;
        if (controllerList == null)
            controllerList = new ArrayList<Pair<String, RFIDController>>() ;
        controllerList.add(new Pair<String,RFIDController>(server,controller)) ;
        return controller ;
    }



    // Public Methods
    public boolean enroll(RFIDCard card)
    {
        // Card ids must be exactly 8 characters; any other length is refused before anything is
        // sent.
        if (card == null || card.getCardId() == null || card.getCardId().length() != 8)
            return false ;
        // 00000000000701 4201 7FAFBC94: 01- ControllerId 4201 : Function id for enroll, 7FAFBC94 : RFID card (Epc id)
        byte[] command = Utils.HexStringToByteArray("00000000000701"+ 42 + "01" +card.getCardId());
        byte[] response = executeCommand(command);
        System.out.println("Response:"+ (response != null ? Utils.ByteArrayToHexString(response) : null));
        // Any reply counts as success; its bytes are printed but not checked.
        if (response != null)
            return true;
        else
            return false;
    }

    public boolean delete(RFIDCard card)
    {
        if (card == null || card.getCardId() == null || card.getCardId().length() != 8)
            return false ;
        // Uses the same frame as enroll, with "02" in place of "01" after the 42.
        byte[] command = Utils.HexStringToByteArray("00000000000701"+42+"02"+card.getCardId());
        byte[] response = executeCommand(command);
        System.out.println("Response:"+(response != null ? Utils.ByteArrayToHexString(response): null));
        if (response != null)
            return true;
        else
            return false;
    }

    public RFIDLogEntry getLog()
    {
        byte[] command = Utils.HexStringToByteArray("000000000004011800" + "01");
        byte[] responseByte = executeCommand(command);
        String response = responseByte != null ? Utils.ByteArrayToHexString(responseByte): null;
        System.out.println("Response:"+response);
        // An entry is returned even when no reply came; its constructor then leaves cardId and
        // datetime null and the ints at 0.
        return new RFIDLogEntry(response);
    }

    public  boolean  relayOn()
    {
        byte[] command = Utils.HexStringToByteArray("000000000008"+ "01" + "0f" +"000900"+ "04"+ "0101");
        byte[] responseByte = executeCommand(command);
        String response = responseByte != null ? Utils.ByteArrayToHexString(responseByte): null;
        System.out.println("Response:"+response);

        if (response != null)
            return true;
        else
            return false;
    }

    /**
     * Unlike relayOn and relayReset, returns the reply as a hex string, or null when none came.
     */
    public String relayOff()
    {
        // Relay 9 alone, its bit 0: off.
        byte[] command = Utils.HexStringToByteArray("000000000008"+ "01" + "0f" + "000900"+ "01" +"0100");
        byte[] responseByte = executeCommand(command);
        String response = responseByte != null ? Utils.ByteArrayToHexString(responseByte): null;
        System.out.println("Response:"+response);
        return response ;
    }

    public boolean relayReset()
    {
        // Uses the same frame as relayOn except for the final byte, which is 00 in place of 01.
        byte[] command = Utils.HexStringToByteArray("000000000008"+ "01" + "0f" + "000900"+ "04" +"0100");
        byte[] responseByte = executeCommand(command);
        String response = responseByte != null ? Utils.ByteArrayToHexString(responseByte): null;
        System.out.println("Response:"+response);

        if (response != null)
            return true;
        else
            return false;
    }

    public String getRegisteredCount()
    {
        byte[] command = Utils.HexStringToByteArray("000000000003"+ "01" + "42" + "03");
        byte[] responseByte = executeCommand(command);
        System.out.println("Response:"+(responseByte != null ? Utils.ByteArrayToHexString(responseByte) : null));
        if (responseByte == null)
            return null ;
        // The count of cards is in the reply's last two bytes.
        return String.valueOf(((responseByte[responseByte.length - 2] & 0xFF) << 8) | (responseByte[responseByte.length - 1] & 0xFF));
    }

    /**
     * Sends this controller's own server address and port to the device.
     */
    public String setTcpConfiguration()
    {
        // 0000 0003 06: three registers from address 0, six bytes: this controller's address (4) and port (2).
        String address = "";
        for (String part : server.split("\\."))
            address += String.format("%02x", Integer.parseInt(part));
        // The port is written as four hex digits, for example 80 gives "0050".
        byte[] command = Utils.HexStringToByteArray("00000000000D"+ "01" + "10" + "0000" + "0003" + "06" + address + String.format("%04x", port));
        byte[] responseByte = executeCommand(command);
        String response = responseByte != null ? Utils.ByteArrayToHexString(responseByte): null;
        System.out.println("Response:"+response);
        return response ;
    }

    /**
     * The existing socket is closed first, so reconnecting never leaves an old one open. Returns
     * true only when ConnectSocket produced a socket; any exception is printed and reported as
     * false.
     */
    public boolean getConnection()
    {
        boolean connTrue = false ;
        try
        {
            close();
            socket = ConnectSocket(server,port);
            if(socket !=null)
            {
                connTrue =true;
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();

        }
        return connTrue ;
    }

    private void closeOutStream()
    {
        try
        {
            if(out !=null)
                out.close();

        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private void closeInStream()
    {
        try
        {
            if(in !=null)
                in.close();

        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }


    /**
     * The Socket constructor either connects or throws. On failure this returns null and leaves in
     * and out unchanged; on success the old streams are closed before the new socket's streams
     * replace them.
     */
    private Socket ConnectSocket(String server,int port)
    {
        Socket s =null;

        try
        {
            Socket tempSocket = new Socket(server,port);
            tempSocket.setSoTimeout(threadReadTimeOut);
            if(tempSocket.isConnected())
            {
                s = tempSocket;
                closeOutStream();
                closeInStream();
                in = s.getInputStream();
                out = s.getOutputStream();

            }

        }
        catch (UnknownHostException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return s ;
    }

    /**
     * Closing a socket also closes its streams, and clearing the field makes executeCommand's next
     * check reconnect. The in and out fields keep their old references until ConnectSocket
     * replaces them.
     */
    public void close()
    {
        try
        {
            if (socket != null)
                socket.close();
            socket = null ;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public boolean open()
    {
        return getConnection();
    }

    /**
     * Makes up to three attempts, the first plus two retries, and reports no result. A caller that
     * goes on after a failure still gets further connection attempts from executeCommand.
     */
    public void Connect()
    {
        try
        {
            boolean connTrue = getConnection();
            int retry = 0;
            while (connTrue == false && retry < 2)
            {
                retry++;
                Thread.sleep(this.sleepTimeWhenConnectionNotAvail);
                connTrue = getConnection();
            }

        }
        catch(Exception ex)
        {
            ex.printStackTrace();

        }
    }

    /**
     * Writes the command and returns the bytes of the reply, or null. The read waits for the reply
     * (up to the socket's read timeout); an empty read counts as a failure and is retried, up to
     * MAX_RETRY_COUNT times.
     */
    public byte[] executeCommand(byte[] command)
    {
        boolean isConnection = false ;
        byte[] retval = null;
        int retryCount = 0;

        // Checked before the synchronized block, so a concurrent caller gets null instead of
        // waiting its turn.
        if(isBusy)
            return null;
        else
            isBusy =true;
        synchronized(this)
        {
            // Each pass connects if needed, writes once and reads once. A reply breaks out of the
            // loop; otherwise the socket is closed and the next pass starts. A failed connect
            // skips straight to the count, so there are at most MAX_RETRY_COUNT (3) passes in all.
            while(retryCount <MAX_RETRY_COUNT)
            {
                if(socket !=null && socket.isConnected())
                    isConnection = true;
                else
                    isConnection = getConnection();
                if(isConnection)
                {
                    try
                    {
                        // When out is null the write is skipped, but the read below still runs.
                        if(socket.isConnected()&& out !=null )
                        {
                            out.write(command,0,command.length);
                        }

                        int readcount = 0;

                        // Waits for the reply and keeps the bytes that arrive in one read.
                        byte temp[] = new byte[1024];
                        retval = null;
                        if(socket.isConnected() && in!=null )
                        {
                            readcount =in.read(temp,0,temp.length);
                            // read returns -1 once the device has closed the stream, which leaves
                            // retval null and counts as a failed pass.
                            if(readcount >0)
                            {
                                retval = new byte[readcount];
                                for(int i=0;i<readcount;i++)
                                {
                                    retval[i] = temp[i];
                                }

                            }
                        }
                    }
                    catch (IOException ioException) {
                        // A read timeout is also an IOException, so it gets the same one-second
                        // pause before the next pass.
                        ioException.printStackTrace() ;
                        try
                        {
                            Thread.sleep(1000);
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                    if (retval != null)
                        break;
                    // isConnected stays true after the device closes or drops the connection, so
                    // a failed try drops the socket and the next one connects again.
                    close();

                }

                retryCount++;
            }
            // Every exception inside the loop is caught, so isBusy is cleared whatever the
            // outcome.
            isBusy = false;
        }
        return retval ;
    }

    /**
     * Within RFIDController the simple name RFIDCard means this nested class, which hides the
     * package's top-level RFIDCard.
     */
    public static class RFIDCard
    {
        // The card id is the EPC id's last 8 hex digits.
        public static String getCardIdFromEPC(String epcId)
        {
            // Example: "0011223344556677" gives "44556677". An EPC of exactly 8 characters is
            // returned whole, and a shorter one gives null.
            if (epcId == null || epcId.length() < 8)
                return null ;
            return epcId.substring(epcId.length() - 8);
        }

        private String cardId;
        private String epcId;

        public RFIDCard(String epcId)
        {
            cardId = getCardIdFromEPC(epcId);
            this.epcId = epcId;
        }

        /**
         * Takes cardId as given, without deriving it from the EPC or checking it; enroll and
         * delete check its length later.
         */
        public RFIDCard(String epcId, String cardId)
        {
            this.cardId = cardId;
            this.epcId = epcId;
        }

        @Override
        public String toString()
        {
            return "RFIDCard [cardId=" + cardId + ", epcId=" + epcId + "]";
        }

        public String getCardId()
        {
            return cardId;
        }

        public String getEpcId()
        {
            return epcId;
        }

        public void setCardId(String cardId)
        {
            this.cardId = cardId;
        }

        public void setEpcId(String epcId)
        {
            this.epcId = epcId;
        }


            }


    /**
     * readerNo, inOutFlag and controllerId are set only by the second constructor or the setters;
     * parsing a reply leaves them at 0.
     */
    public static class RFIDLogEntry
    {
        private String cardId;
        private Date datetime;
        private int readerNo;
        private int inOutFlag;
        private int controllerId;

        /**
         * Expects at least 26 hex characters (13 bytes). The card id is taken from bytes 1 to 4,
         * and the date and time from bytes 7 to 12.
         */
        public RFIDLogEntry(String hexString)
        {
            // Null or shorter input leaves every field at its default.
            if (!Utils.isNull(hexString) && hexString.length() >= 26)
            {
                byte[] data = Utils.HexStringToByteArray(hexString);
                // copyOfRange's end index is exclusive, so this takes bytes 1 through 4 as eight
                // hex digits.
                cardId = Utils.ByteArrayToHexString(Arrays.copyOfRange(data, 1, 5));
                int day = data[7];
                // The device counts months from 1, Date from 0.
                int month = data[8] - 1;
                // Date takes the year as an offset from 1900, so adding 100 treats the device's
                // byte as years past 2000.
                int year = 100 + data[9];
                int hour = data[10];
                int minute = data[11];
                int second = data[12];
                datetime = new Date(year,month,day,hour,minute,second);

            }
        }

        public RFIDLogEntry(String cardId, Date datetime, int readerNo, int inOutFlag, int controllerId)
        {
            super();
            this.cardId = cardId;
            this.datetime = datetime;
            this.readerNo = readerNo;
            this.inOutFlag = inOutFlag;
            this.controllerId = controllerId;
        }

        public String getCardId()
        {
            return cardId;
        }

        public Date getDatetime()
        {
            return datetime;
        }

        public int getReaderNo()
        {
            return readerNo;
        }

        public int getInOutFlag()
        {
            return inOutFlag;
        }

        public int getControllerId()
        {
            return controllerId;
        }

        public void setCardId(String cardId)
        {
            this.cardId = cardId;
        }

        public void setDatetime(Date datetime)
        {
            this.datetime = datetime;
        }

        public void setReaderNo(int readerNo)
        {
            this.readerNo = readerNo;
        }

        public void setInOutFlag(int inOutFlag)
        {
            this.inOutFlag = inOutFlag;
        }

        public void setControllerId(int controllerId)
        {
            this.controllerId = controllerId;
        }

        @Override
        public String toString()
        {
            return "RFIDLogEntry [cardId=" + cardId + ", datetime=" + datetime + ", readerNo=" + readerNo + ", inOutFlag=" + inOutFlag + ", controllerId=" + controllerId + "]";
        }

    }

    /**
     * RFIDController SERVER PORT COMMAND [EPC]: runs one command against the device and prints its result.
     */
    public static void main(String[] args)
    {
        List<String> commands = Arrays.asList("enroll", "delete", "log", "relayon", "relayoff", "relayreset", "count", "tcpconfig");
        // The order of the list matters: indexes 0 and 1 are enroll and delete, the only commands
        // that need the EPC argument.
        if (args.length < 3 || !commands.contains(args[2]) || (commands.indexOf(args[2]) < 2 && args.length < 4))
        {
            System.out.println("Usage: RFIDController SERVER PORT enroll EPC|delete EPC|log|relayon|relayoff|relayreset|count|tcpconfig");
            return;
        }
        // A non-numeric port makes parseInt throw NumberFormatException, which is not caught.
        RFIDController controller = getController(args[0], Integer.parseInt(args[1]));
        if (controller == null)
        {
            System.out.println(args[0] + " is not an IPv4 address");
            return;
        }
        // A failure to connect here is not reported; executeCommand still tries to connect when
        // the command runs.
        controller.Connect();
        Object result = switch (args[2])
        {
            case "enroll" -> controller.enroll(new RFIDCard(args[3]));
            case "delete" -> controller.delete(new RFIDCard(args[3]));
            case "log" -> controller.getLog();
            case "relayon" -> controller.relayOn();
            case "relayoff" -> controller.relayOff();
            case "relayreset" -> controller.relayReset();
            case "count" -> controller.getRegisteredCount();
            // Reached only for "tcpconfig", since the usage check above has already rejected
            // unknown commands.
            default -> controller.setTcpConfiguration();
        };
        System.out.println(result);
        controller.close();
    }

}
