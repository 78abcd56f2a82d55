package com.ixvetro.ASN1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * ASN1 UTCTime (tag 23, <code>YYMMDDHHMMSSZ</code>) or GeneralizedTime (tag 24,
 * <code>YYYYMMDDHHMMSSZ</code>), always in UTC. A UTCTime year YY of 50 or more is 19YY,
 * otherwise 20YY.
 */
public class ASN1Date implements ASN1TaggedObject {

    private static final int UTCTIME = 23, GENERALIZEDTIME = 24;

    private ASN1Header header;
    private Date value;
    private String text;

    /**
     * A GeneralizedTime if generalized, else a UTCTime; seconds below one are dropped.
     */
    public ASN1Date(Date d, boolean generalized) {
        Calendar c = utc();
        c.setTime(d);
        int year = c.get(Calendar.YEAR);
        // A two-digit year keeps only year % 100: 2031 gives 31, which parse reads back as 2031,
        // and 1975 gives 75, read back as 1975.
        text = (generalized ? digits(year, 4) : digits(year % 100, 2))
            + digits(c.get(Calendar.MONTH) + 1, 2) + digits(c.get(Calendar.DAY_OF_MONTH), 2)
            + digits(c.get(Calendar.HOUR_OF_DAY), 2) + digits(c.get(Calendar.MINUTE), 2)
            + digits(c.get(Calendar.SECOND), 2) + "Z";
        // text must be set before initialize, which takes the body length from it.
        initialize(d, generalized ? GENERALIZEDTIME : UTCTIME);
    }

    /**
     * UTCTime for the years 1950 to 2049, GeneralizedTime otherwise (RFC 5280).
     */
    public ASN1Date(Date d) {
        this(d, isGeneralized(d));
    }

    /**
     * Reads a UTCTime or GeneralizedTime.
     */
    public ASN1Date(InputStream in) throws IOException {
        input(in);
    }

    private static boolean isGeneralized(Date d) {
        Calendar c = utc();
        c.setTime(d);
        int year = c.get(Calendar.YEAR);
        // 1950 and 2049 are the bounds of the two-digit window that parse uses for UTCTime.
        return year < 1950 || year > 2049;
    }

    private void initialize(Date d, int tag) {
        value = d;
        header = new ASN1Header(tag, ASN1.UNIVERSAL, ASN1.PRIMITIVE, text.length());
    }

    /**
     * Primitive header of tag 23 (UTCTime) or 24 (GeneralizedTime).
     */
    public ASN1Header getHeader() {
        return header;
    }

    /**
     * The date, to the second.
     */
    public Date getValue() {
        return value;
    }

    public String toString() {
        return (header.getTag() == UTCTIME ? "UTCTime " : "GeneralizedTime ") + text;
    }

    /**
     * Reads a UTCTime or GeneralizedTime.
     */
    public void input(InputStream in) throws IOException {
        ASN1Header h = readHeader(in);
        // ISO-8859-1 maps each byte to one char, so every char of text fits back into one byte on
        // output.
        text = new String(h.readBody(in), "ISO-8859-1");
        initialize(parse(text, h.getTag()), h.getTag());
    }

    /**
     * Reads a UTCTime or GeneralizedTime and returns its date.
     */
    public static Date inputValue(InputStream in) throws IOException {
        ASN1Header h = readHeader(in);
        return parse(new String(h.readBody(in), "ISO-8859-1"), h.getTag());
    }

    private static ASN1Header readHeader(InputStream in) throws IOException {
        ASN1Header h = new ASN1Header(in);
        h.checkTagClass(ASN1.UNIVERSAL);
        if (h.getTag() != GENERALIZEDTIME)
            h.checkTag(UTCTIME);
        h.checkEncodingMethod(ASN1.PRIMITIVE);
        return h;
    }

    private static Date parse(String s, int tag) throws ASN1FormatException {
        int y = tag == UTCTIME ? 2 : 4;
        // The length is fixed at 13 characters for UTCTime and 15 for GeneralizedTime, ending in
        // Z; fractions of seconds and offsets are rejected.
        if (s.length() != y + 11 || s.charAt(y + 10) != 'Z')
            throw new ASN1FormatException("Invalid time format: " + s);
        try {
            int year = Integer.parseInt(s.substring(0, y));
            if (tag == UTCTIME)
                year += year >= 50 ? 1900 : 2000;
            int[] f = new int[5];
            for (int i = 0; i < 5; i++)
                f[i] = Integer.parseInt(s.substring(y + 2 * i, y + 2 * i + 2));
            Calendar c = utc();
            // Strict calendar: April 31 or hour 24 makes getTime throw, which is reported as a
            // format error.
            c.setLenient(false);
            // Clears the milliseconds, so equal texts give equal dates.
            c.clear();
            c.set(year, f[0] - 1, f[1], f[2], f[3], f[4]);
            return c.getTime();
        } catch (RuntimeException e) {
            // Catches NumberFormatException from the digits and IllegalArgumentException from the
            // strict calendar.
            throw new ASN1FormatException("Invalid time format: " + s);
        }
    }

    private static Calendar utc() {
        return Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    }

    private static String digits(int v, int n) {
        String s = Integer.toString(v);
        // Pads on the left with zeros, so 7 at width 2 gives 07.
        while (s.length() < n)
            s = "0" + s;
        return s;
    }

    /**
     * Writes the header and the time text.
     */
    public void output(OutputStream out) throws IOException {
        header.output(out);
        for (int i = 0; i < text.length(); i++)
            out.write(text.charAt(i));
    }

    /**
     * Length of the whole encoding.
     */
    public int length() {
        return header.totalLength();
    }
}
