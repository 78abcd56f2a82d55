package com.ixvetro.crypto;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class is used much like a normal input stream. Data passing through the class is run through a Coder (given to
 * the constructor) as it passes through the Stream, one block at a time. Whether the Coder encodes or decodes is
 * controlled by the {@link #setMode(int)} method.
 */
public class CoderInputStream extends FilterInputStream {

    /**
     * This constant indicates that a Cipher should decode incoming data.
     */
    public static final int DECODE_MODE = 0;

    /**
     * This constant indicates that a Cipher should encode incoming data.
     */
    public static final int ENCODE_MODE = 1;

    /**
     * Any value other than ENCODE_MODE decodes; setMode does not check its argument.
     */
    protected int mode = DECODE_MODE;

    protected Coder coder;

    protected byte[] buf;

    protected int count;

    public CoderInputStream(InputStream in, Coder coder) {
        super(in);
        this.coder = coder;
        buf = new byte[this.coder.blockSize()];
        // Setting count to blockSize marks the buffer as empty, so the first read fetches a block.
        count = this.coder.blockSize();
    }

    /**
     * Returns the current Coder.
     */
    public Coder getCoder() {
        return coder;
    }

    /**
     * Gets the mode in which the cipher is operating. DECODE_MODE, the default case, passes all data that passes to the
     * cipher through decodeOp. ENCODE_MODE passes incoming data through encodeOp.
     */
    public int getMode() {
        return mode;
    }

    /**
     * Sets mode in which the cipher operates. In DECODE_MODE all data is passed through the cipher's decodeOp method. In
     * ENCODE_MODE, data is passed through cipher's encodeOp method.
     *
     * @param newMode the new mode for this cipher. Must be either DECODE_MODE or ENCODE_MODE
     */
    public void setMode(int newMode) {
        mode = newMode;
    }

    @Override
    public synchronized int read() throws IOException {

        // Bytes left over from the last coded block are served first.
        if (count < coder.blockSize()) {
            return buf[count++] & 0xFF;
        }

        byte[] tempBuf = new byte[coder.blockSize()];
        int blockSize = coder.blockSize();
        for (int i = 0; i < blockSize; i++) {
            int data = in.read();
            // If the stream ends partway through a block, the bytes already read are dropped and
            // -1 is returned. A trailing partial block is therefore never coded.
            if (data == -1) {
                return -1;
            }
            tempBuf[i] = (byte) data;
        }
        try {
            if (mode == ENCODE_MODE) {
                // encodeOp and decodeOp return a new array; with a Cipher coder it is as long as
                // the input.
                buf = coder.encodeOp(tempBuf);
            } else {
                buf = coder.decodeOp(tempBuf);
            }
            count = 0;
        } catch (CoderException ex) {
            throw new IOException(ex.toString());
        }
        return buf[count++] & 0xFF;
    }

    @Override
    public int read(byte[] cbuf, int off, int len) throws IOException {
        int i;

        for (i = 0; i < len; i++) {
            int data = read();
            if (data == -1) {
                break;
            }
            cbuf[off + i] = (byte) data;
        }
        // -1 is returned only when no byte was read; a request for zero bytes returns 0.
        return (i == 0 && len > 0) ? -1 : i;
    }

    @Override
    public synchronized int available() throws IOException {
        int blksz = coder.blockSize();
        int remBuf = blksz - count;

        // This counts the buffered bytes plus whole blocks only. For example, with an 8-byte
        // block, count 5 and 20 bytes waiting: 3 + 16 = 19.
        return remBuf + in.available() / blksz * blksz;
    }
}
