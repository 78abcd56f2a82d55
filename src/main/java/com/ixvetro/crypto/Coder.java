package com.ixvetro.crypto;

/**
 * Something that transforms data one block at a time, in either direction. CoderInputStream runs
 * the blocks of a stream through encodeOp or decodeOp.
 */
public abstract class Coder {

    /**
     * Holds no state; subclasses supply the block size and the per-block transforms used by
     * CoderInputStream.
     */
    protected Coder() {
    }

    /**
     * Encodes one block of blockSize() bytes and returns the result as a new array.
     */
    public abstract byte[] encodeOp(byte[] in) throws CoderException;

    /**
     * Decodes one block of blockSize() bytes and returns the result as a new array.
     */
    public abstract byte[] decodeOp(byte[] in) throws CoderException;

    /**
     * Returns the size in bytes of the block this Coder works on.
     */
    public abstract int getBlockSize();

    /**
     * Returns the size in bytes of the block this Coder works on.
     */
    public abstract int blockSize();
}
