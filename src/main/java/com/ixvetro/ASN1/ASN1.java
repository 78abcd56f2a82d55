package com.ixvetro.ASN1;

/**
 * Constants of ASN.1 (X.690): tag classes, encoding methods and universal tag numbers.
 * Tag classes are kept in their wire position (bits 7 and 8 of the identifier byte).
 */
public interface ASN1 {

    /** Universal tag class. */
    public static final int UNIVERSAL = 0;

    /** Primitive encoding method; also the universal tag class value. */
    public static final int PRIMITIVE = 0;

    /** UTF8String tag. */
    public static final int UTF8STRING = 12;

    /** SEQUENCE and SEQUENCE OF tag. */
    public static final int SEQUENCE = 16;

    /** SET and SET OF tag. */
    public static final int SET = 17;

    /** PrintableString tag. */
    public static final int PRINTABLESTRING = 19;

    /** T61String (TeletexString) tag. */
    public static final int T61STRING = 20;

    /** IA5String tag. */
    public static final int IA5STRING = 22;

    /** GraphicString tag. */
    public static final int GRAPHICSTRING = 25;

    /** VisibleString tag. */
    public static final int VISIBLESTRING = 26;

    /** GeneralString tag. */
    public static final int GENERALSTRING = 27;

    /** UniversalString tag, four bytes a character. */
    public static final int UNIVERSALSTRING = 28;

    /** BMPString tag, two bytes a character. */
    public static final int BMPSTRING = 30;
}
