/*
 * Supplies entropy bytes from a SecureRandom through reflection. The constructor looks up a method
 * that takes one int, preferring the instance method generateSeed and falling back to the static
 * getSeed. Both byte methods invoke whichever method was found, and any lookup or call failure is
 * rethrown as IllegalStateException.
 */
package com.ixvetro.crypto;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.security.SecureRandom;

public class SREntropySource extends EntropySource {

    private Method method;

    private Object target;

    public SREntropySource() {
        this(new SecureRandom());
    }

    public SREntropySource(SecureRandom sr) {
        Class    secRandClass;
        Method   meth;

        try {
            secRandClass = sr.getClass();
            Class[] parms = { Integer.TYPE };

            meth = null;
            try {
                meth = secRandClass.getMethod("generateSeed", parms);
            } catch (NoSuchMethodException nsme) {
                meth = null;
            }
            if (meth != null) {
                method = meth;
                // Keeping the instance as the target makes generateSeed run on this particular
                // SecureRandom.
                target = sr;
            } else {
                // fall back to the static getSeed method
                method = secRandClass.getMethod("getSeed", parms);
                // A null target suits getSeed because it is static, and Method.invoke ignores the
                // receiver for static methods.
                target = null;
            }
        } catch (Exception e) {
            throw new IllegalStateException("Problems locating a method: "
                                            + e.getMessage());
        }

    }
    
    public byte    generateByte() {
        Object[] parms = { new Integer(1) };
        try {
            Object rand = method.invoke(target, parms);
            // Asks for a one-byte seed and reads element 0 of the returned array.
            return Array.getByte(rand, 0);
        } catch (Exception e) {
            throw new IllegalStateException("Problems invoking the method: "
                                            + method + ": "
                                            + e.getMessage());
        }
    }
    
    synchronized public byte[]  generateBytes(byte[] bytes) {
        try {
            Object[] parms = { new Integer(bytes.length) };
            Object rand = method.invoke(target, parms);
            // Copies the reflected result into the caller's array, which is then returned. A
            // zero-length array requests an empty seed and comes back unchanged.
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = Array.getByte(rand, i);
            }
            return bytes;
        } catch (Exception e) {
            throw new IllegalStateException("Problems invoking the method: "
                                            + method + ": "
                                            + e.getMessage());
        }
    }

    public   void    clear() {}

};
