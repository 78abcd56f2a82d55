package com.ixvetro.crypto;

/**
 * The padding methods a block cipher can use. The padding itself is done by BlockCipher; the
 * identifiers are singletons and may be compared by identity.
 */
public final class Padding {

    /**
     * Not instantiable; only the constants are used.
     */
    private Padding() {
    }

    /**
     * Identifies one padding method.
     */
    public static final class ID {

        private final int value;
        private final String name;

        /**
         * Private, so NONE and PKCS5 are the only instances and identity comparison holds.
         */
        private ID(int value, String name) {
            this.value = value;
            this.name = name;
        }

        /**
         * Returns the value of this padding method, as used by Cipher.setPadding(int).
         */
        public int getValue() {
            // Equal to Cipher.NULL_PADDING or Cipher.PKCS5_PADDING.
            return value;
        }

        public String toString() {
            return name;
        }
    }

    /**
     * No padding (Cipher.NULL_PADDING, 0): the data must be a whole number of blocks.
     */
    public static final ID NONE = new ID(Cipher.NULL_PADDING, "NONE");

    /**
     * PKCS#5 padding (Cipher.PKCS5_PADDING, 1): n bytes of value n fill the last block, 1 to
     * blockSize of them.
     */
    public static final ID PKCS5 = new ID(Cipher.PKCS5_PADDING, "PKCS5");
}
