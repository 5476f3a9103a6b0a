/*
 * Holds a request body and a type byte. The type is the number of copies of the body expected
 * back, so getReceiveSize is the type times the body length.
 */
package ixmerix.connectiontest;

public class Request
{
    public static final byte DUPLICATE_RESPONSE = 100;
    public static final byte SINGLE_RESPONSE = 10;
    /* infomration for the message to send to the server */
    private byte[] data = null;
    private byte type = 0;


    public Request(byte[] outBuff, byte _type)
    {
        data = outBuff;
        type = _type;
    }


    public byte[] toByte()
    {
        return data;
    }


    public int getSendSize()
    {
        return data.length;
    }


    public int getReceiveSize()
    {
        // Example: DUPLICATE_RESPONSE with a 512-byte body expects 51200 bytes.
        return type * data.length;
    }


    public byte getType()
    {
        return type;
    }
}
