package com.ixvetro.ASN1;

import com.ixvetro.utils.Streamable;

/**
 * An ASN.1 value that can be read from and written to a stream;
 * <code>length()</code> is the number of bytes <code>output</code> writes.
 */
public interface ASN1Object extends Streamable {
}
