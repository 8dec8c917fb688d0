package com.elrerel.rfid.processor;

public class Utils
{
    /**
     * True for a null or empty string.
     */
    public static boolean isNull(String value)
    {
        return value == null || value.length() <= 0;
    }

    /**
     * True for four dot-separated decimal numbers, each 0 to 255.
     */
    public static boolean isIpv4(String value)
    {
        if (isNull(value))
            return false;
        // A limit of -1 keeps trailing empty parts, so "1.2.3.4." gives five parts and fails
        // instead of passing as four.
        String[] parts = value.split("\\.", -1);
        if (parts.length != 4)
            return false;
        for (String part : parts)
        {
            // The digit check runs first, so parseInt never sees a sign or an empty part. A value
            // like "010" still passes.
            if (!part.matches("[0-9]{1,3}") || Integer.parseInt(part) > 255)
                return false;
        }
        return true;
    }

    /**
     * Two hex digits, of either case, a byte: "7FAFBC94" gives 4 bytes.
     */
    public static byte[] HexStringToByteArray(String hexString)
    {
        // With an odd length the last digit is dropped: "7FA" gives one byte.
        byte[] data = new byte[hexString.length() / 2];
        for (int i = 0; i < data.length; i++)
        {
            data[i] = (byte) Integer.parseInt(hexString.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }

    /**
     * Two upper-case hex digits a byte.
     */
    public static String ByteArrayToHexString(byte[] data)
    {
        StringBuilder hexString = new StringBuilder();
        for (byte b : data)
        {
            hexString.append(String.format("%02X", b));
        }
        return hexString.toString();
    }
}
