/*
 * Wraps an input stream so that every byte returned by read is also fed to a message digest,
 * letting a caller hash data while reading it.
 */
package com.ixvetro.crypto;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DigestInputStream extends FilterInputStream
{

    protected MessageDigest messageDigest;

    public DigestInputStream(InputStream is, MessageDigest messageDigest) 
    {
	super(is);
	this.messageDigest = messageDigest;
    }

    public synchronized int read() throws IOException
    {
	int c = in.read();
	if(c != -1)
	    messageDigest.update((byte)c);
	return c;
    }

    /**
     * Goes through the single-byte read, so each byte is digested exactly once. It stops early at
     * end of stream and returns -1 only if no byte was read.
     */
    public int read(byte[] b, int offset, int length)  throws IOException 
    {
	
	int i = 0;
	for (; i< length; i++)
	    {
		int c = read();
		if(c == -1)
		    break;
		b[offset+i] = (byte)c;
	    }
	return i != 0 ?  i : -1;
    }

    public byte[] computeCurrent()
    {
	messageDigest.computeCurrent();
	return messageDigest.getDigestBits();
    }

    public MessageDigest getMessageDigest() 
    {
	return messageDigest;
    }

    public void setMessageDigest(MessageDigest messageDigest) 
    {
	this.messageDigest = messageDigest;
    }
}
