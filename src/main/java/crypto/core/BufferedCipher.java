package crypto.core;

/**
 * Interface for block cipher chaining constructions.
 * Block cipher chaining constructions provide a block cipher
 * interface that may be applied through sequential calls to
 * <code>processBytes</code>; the chaining construction defines the
 * internal data buffering and cipher operation.
 *
 * @see PaddedBlockCipher
 * @see AbstractBufferedCipher
 */
public interface BufferedCipher
{
    /**
     * Process data through the buffered cipher.
     * This is the primary cipher operation--invoke once for each chunk of
     * data to process.
     *
     * @param in an array containing the data to process.
     * @param inOff the offset in <code>in</code> of the data to process.
     * @param out the destination array for the processed data.
     * @param outOff the offset in <code>out</code> to store the processed data.
     * @param len the number of bytes of data to process.
     *
     * @return the number of bytes stored in <code>out</code>.
     */
    int processBytes (byte[] in, int inOff, byte[] out, int outOff, int len);

    /**
     * Finalise the cipher processing.
     * This is the final operation when processing data chunk by chunk.  Pending
     * data is handled as if the user requested the chunk to be processed by the
     * underlying cipher algorithm; the return value is either null
     * (if no data is pending), or the processed data.
     *
     * @return the pending data, or null if no data is pending.
     * @throws BadPaddingException if the data is not properly padded.
     */
    byte[] doFinal() throws BadPaddingException;

    /**
     * Finalise the cipher processing.
     * This is the final operation when processing data chunk by chunk.  Pending
     * data is handled as if the user requested the chunk to be processed by the
     * underlying cipher algorithm.
     *
     * @param out the destination array for the pending data.
     * @param outOff the offset in <code>out</code> to store the processed data.
     *
     * @return the number of bytes stored in <code>out</code>, or 0 if no data
     * was pending.
     */
    int doFinal (byte[] out, int outOff) throws BadPaddingException;

    /**
     * Checks whether this block cipher has been initialised and not yet
     * finalised through {@link #doFinal()} or {@link #doFinal(byte[], int)}.
     *
     * @return <code>true</code> iff this block cipher has not yet been finalised.
     */
    boolean hasPendingData();
}
