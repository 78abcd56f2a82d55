/*
 * Wraps an output stream so that each byte written is also fed to a message digest, whose value so
 * far computeCurrent returns.
 */
package com.ixvetro.crypto;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class DigestOutputStream extends FilterOutputStream 
{

    protected MessageDigest messageDigest;

    public DigestOutputStream(OutputStream os, MessageDigest messageDigest) 
    {
	super(os);
	this.messageDigest = messageDigest;	
    }

    /**
     * The digest is updated before the byte is written, so a write that fails still leaves that
     * byte in the digest.
     */
    public synchronized void write(int c)  throws IOException
    {

	messageDigest.update((byte)c);
	out.write(c);
    }

    /**
     * Each byte is routed through write(int), so digesting happens in one place.
     */
    public void write(byte[] b, int offset, int length)  throws IOException
    {

	int end = offset+length;
	for (int i = offset; i< end;i++) {
	    write(b[i]);
	}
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
