/*
 * Checks how ASN1Date reads two-digit UTCTime years and chooses between UTCTime and
 * GeneralizedTime when encoding, with dates given as ISO-8601 instants.
 */
package com.ixvetro.ASN1;

import static org.junit.Assert.assertEquals;

import com.ixvetro.utils.Utils;

import java.io.IOException;
import java.time.Instant;
import java.util.Date;

import org.junit.Test;

public class ASN1DateTest {

    static Date date(String iso) {
        return Date.from(Instant.parse(iso));
    }

    @Test
    public void utcTimeCoversOnly1950To2049() throws IOException {
        // UTCTime YY: 50 and above is 19YY, below is 20YY.
        assertEquals(date("2049-12-31T23:59:59Z"),
            ASN1Date.inputValue(ASN1UtilsTest.in("170d3439313233313233353935395a")));
        assertEquals(date("1950-01-01T00:00:00Z"),
            ASN1Date.inputValue(ASN1UtilsTest.in("170d3530303130313030303030305a")));
        // Outside those years the RFC 5280 rule picks GeneralizedTime, and the date round-trips.
        String[] dates = {"2049-12-31T23:59:59Z", "2050-01-01T00:00:00Z", "1949-12-31T23:59:59Z"};
        // Tag 23 is UTCTime and 24 is GeneralizedTime; the last second of 2049 still fits UTCTime,
        // while 2050 and 1949 fall outside its range.
        int[] tags = {23, 24, 24};
        for (int i = 0; i < dates.length; i++) {
            ASN1Date d = new ASN1Date(date(dates[i]));
            assertEquals(tags[i], d.getHeader().getTag());
            // Re-reading the encoding through toStream shows that the chosen form keeps the full
            // date.
            assertEquals(date(dates[i]), new ASN1Date(Utils.toStream(d)).getValue());
        }
    }
}
