package com.lanvebex.m1sidlserver.m1sidlservlet;

import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

/**
 * This allows use of methods setLevel and setStrategy as defined on class
 * java.util.zip.Deflater.
 */
public final
class SIDLDeflaterOutputStream extends DeflaterOutputStream
{
        public SIDLDeflaterOutputStream(OutputStream out)
        {
                super(out);
        }

        /**
         * Sets the compression level
         * <p>
         * The level must be one of Deflater.DEFAULT_COMPRESSION, Deflater.NO_COMPRESSION,
         * Deflater.BEST_SPEED, Deflater.BEST_COMPRESSION, or a value between 0 and 9.
         * <p>
         * Use DEFAULT_COMPRESSION for compression level 6.
         * <p>
         * @param level   the initial compression level
         * @see Deflater
         */
        public void SetCompressionLevel( int level )
        {
                // def is the Deflater inherited from DeflaterOutputStream. The new level applies
                // to data deflated after this call, not to data already written.
                def.setLevel(level);
        }
}
