/*
 * Runs one side of a staged key-exchange handshake: buildKx0Message writes the opening frame,
 * analyzeKx1Message parses and checks the peer's KX1 reply, buildKx2Response answers with a KX2
 * frame, and analyzeKx3Message or handleConnectOk consume the next reply. The messageKind field
 * records the last step, and each entry point refuses to run unless it holds the expected value,
 * so the methods must be called in that order. Parsing stores offsets (startPos, endPos,
 * markerPos), the raw KX0 and KX1 bytes, nonces and certificates in fields that later builders
 * read when they hash, sign, encrypt or MAC frames. Depending on negotiated capabilities, media
 * kind and key type, the session key comes from a Diffie-Hellman agreement, from two exchanged
 * nonces, or from the existing session key on a resume.
 */
package app.gateway;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.Random;
import crypto.core.BufferedCipher;
import crypto.core.PaddedBlockCipher;
import app.crypto.des.DesCipher;
import app.crypto.dh.DhAgreement;
import app.crypto.dh.DhAgreementBase;
import app.crypto.dh.DhParameters;
import crypto.hash.Digest;
import crypto.hash.Md5Digest;
import app.gateway.GatewayErrors.GatewayException;

/**
 * Instance fields carry state from one handshake step to the next, so an instance serves one
 * handshake at a time; no method synchronizes, and only RANDOM is shared between instances.
 */
public class KeyExchange {
    public static final byte VERSION_MAJOR = (byte) 2; // main protocol version
    public static final byte MSG_KIND_CONNECT = (byte) 2;
    /**
     * Type byte checked in parsed KX1 frames; messageKind also takes this value once
     * analyzeKx1Message has parsed a frame, which buildKx2Response requires.
     */
    public static final byte MSG_KX1 = (byte) 0x04; // key-exchange phase 1
    /**
     * Type byte written into KX2; messageKind holds it after buildKx2Message, the state that both
     * analyzeKx3Message and handleConnectOk require.
     */
    public static final byte MSG_KX2 = (byte) 3; // key-exchange phase 2
    /**
     * Becomes messageKind once analyzeKx3Message has verified the peer's reply.
     */
    public static final byte MSG_KX_DONE = (byte) 5;
    /**
     * Type byte for which handleKx1Message reads only an error text and handleErrorMessage reads
     * both addresses and the text.
     */
    public static final byte MSG_ERROR = (byte) 0x0A;
    public static final byte MSG_ERROR_EXT = (byte) 11;
    /**
     * Type byte of the opening frame; messageKind must equal it before analyzeKx1Message will
     * parse a reply.
     */
    public static final byte MSG_KX0 = (byte) 12;
    /**
     * The only type byte handleConnectOk accepts; it also becomes messageKind afterwards.
     */
    public static final byte MSG_CONNECT_OK = (byte) 0x0D;
    /**
     * Major version written into every outgoing frame; the parsers require an exact match, and
     * checkProtocolVersion rejects lower values.
     */
    public static final byte VERSION_PROTO = (byte) 0x02; // supported protocol version
    /**
     * Minor version written after the major byte; checkProtocolVersion rejects a peer at major
     * VERSION_PROTO whose minor byte is lower.
     */
    public static final byte VERSION_MINOR_MIN = (byte) 0x02;

    /**
     * Length of each random nonce (clientNonce, localNonce, nonceA, randomB) and of the peer nonce
     * read from KX1; computeFinishedHash also uses it as the size of the session-key prefix in its
     * hash input.
     */
    public static final int BLOCK_LEN = 16;
    public static final int KEY_LEN = 16;
    public static final int IV_LEN = 16;
    /**
     * Width of the digest fields: the MAC slot in KX1, the placeholder in KX2 and the hash slot
     * inside encrypted secret blocks. A digest shorter than this leaves the remaining bytes of the
     * slot untouched.
     */
    public static final int DIGEST_LEN = 20;
    /**
     * Size in bytes of the DH private value, public value and shared secret, and the largest peer
     * DH length handleKx1Message accepts.
     */
    public static final short DH_LEN = 128;
    /**
     * Type short written in KX0 for a full exchange, that is when the session's kxKind is not 0.
     */
    public static final short KX0_TYPE_FULL = 4;
    /**
     * Type short written in KX0 on resume; the current session key bytes follow it, and the
     * fingerprint later overwrites them.
     */
    public static final short KX0_TYPE_RESUME = 5;
    public static final int SALT_LEN = 16;
    /**
     * Number of shorts in the KX0 identifier list; on resume only the first carries the session's
     * peer id, and the rest stay 0.
     */
    public static final short ID_COUNT = 24;
    /**
     * Capacity of the hash input built by computeFinishedHash, which needs messageLength + 12
     * bytes, so a KX1 frame longer than 2988 bytes would not fit.
     */
    public static final short MAX_BUF = 3000;
    /** Greeting written into the KX0 message. */
    public static String GREETING = "hello to PrivateWire";
    /** Diffie-Hellman prime (128 bytes). */
    byte[] dhPrime = {
            (byte) 0xB8, (byte) 0xBD, (byte) 0xBB, (byte) 0x3E, 0x1D, (byte) 0xBF, 0x6D, 0x2C, // 0
            0x21, (byte) 0x93, 0x7A, (byte) 0xEC, (byte) 0xAC, 0x04, (byte) 0xFC, (byte) 0x98, // 8
            0x63, 0x1B, 0x56, (byte) 0xFF, (byte) 0xAE, 0x10, 0x3C, 0x35, // 16
            (byte) 0xA2, (byte) 0xA0, 0x0C, (byte) 0xCF, 0x6B, (byte) 0xD8, 0x1F, 0x6C, // 24
            (byte) 0xC7, 0x5C, (byte) 0x9B, 0x70, 0x67, 0x6C, (byte) 0xEC, 0x5F, // 32
            0x6C, (byte) 0xC5, (byte) 0xF7, 0x33, (byte) 0xAD, 0x27, (byte) 0x96, (byte) 0xE6, // 40
            0x06, 0x7E, (byte) 0xF4, 0x5F, (byte) 0x9D, 0x7E, (byte) 0xFB, (byte) 0x8B, // 48
            (byte) 0xE7, (byte) 0x80, (byte) 0xE0, 0x06, (byte) 0xAC, 0x10, 0x49, (byte) 0xCE, // 56
            (byte) 0xF6, (byte) 0x8E, (byte) 0xA1, (byte) 0xFC, (byte) 0xA6, (byte) 0x84, 0x24, 0x1E, // 64
            (byte) 0x97, 0x5A, (byte) 0xF9, 0x76, (byte) 0xCA, 0x2A, (byte) 0x91, (byte) 0x8A, // 72
            (byte) 0xEA, (byte) 0xF1, 0x4E, 0x4D, (byte) 0xB3, 0x1F, (byte) 0xB6, (byte) 0x8A, // 80
            0x71, 0x29, 0x48, 0x5D, (byte) 0xD2, 0x55, 0x67, (byte) 0xA9, // 88
            (byte) 0xEA, (byte) 0x88, (byte) 0xDD, (byte) 0xFE, 0x15, 0x28, 0x10, (byte) 0xE3, // 96
            (byte) 0xA8, 0x10, (byte) 0xC8, (byte) 0xE7, 0x08, 0x79, 0x17, 0x71, // 104
            0x1A, (byte) 0x84, (byte) 0xFA, (byte) 0xE7, (byte) 0xE7, 0x3D, (byte) 0xA2, 0x43, // 112
            (byte) 0xBF, 0x39, (byte) 0xF7, 0x07, (byte) 0x9A, 0x33, (byte) 0x89, (byte) 0xA1 // 120
    };

    /** Diffie-Hellman base (128 bytes). */
    byte[] dhBase = {
            0x1C, 0x41, 0x60, (byte) 0xD5, 0x72, 0x79, (byte) 0xEF, (byte) 0xCD, // 0
            (byte) 0xD5, 0x5F, 0x53, (byte) 0xF1, 0x0A, (byte) 0xC7, (byte) 0xB7, (byte) 0xAE, // 8
            (byte) 0xB6, (byte) 0xEF, (byte) 0xAC, 0x47, (byte) 0xD7, 0x08, (byte) 0xA7, 0x53, // 16
            0x45, 0x0E, 0x24, (byte) 0xA7, (byte) 0xB6, 0x1D, (byte) 0xD0, 0x6C, // 24
            0x16, (byte) 0xC6, (byte) 0xAA, 0x0B, (byte) 0x82, 0x2F, 0x28, 0x7C, // 32
            (byte) 0x95, 0x7C, 0x51, 0x77, 0x50, (byte) 0xD6, 0x42, (byte) 0xF3, // 40
            (byte) 0x8C, (byte) 0xD5, 0x4C, (byte) 0xD4, (byte) 0xED, (byte) 0x83, (byte) 0x9B, (byte) 0xCE, // 48
            (byte) 0x8C, (byte) 0xB2, 0x3B, (byte) 0xB3, (byte) 0xC1, (byte) 0xF5, (byte) 0xA5, 0x45, // 56
            0x02, (byte) 0xFB, (byte) 0xC4, 0x59, (byte) 0xD5, 0x7C, (byte) 0x83, 0x5D, // 64
            (byte) 0xAF, (byte) 0xDE, 0x4B, (byte) 0x8E, 0x69, (byte) 0xD0, (byte) 0xA0, (byte) 0xA2, // 72
            (byte) 0xF3, 0x06, 0x0B, (byte) 0xC0, (byte) 0xE9, (byte) 0xB3, 0x30, (byte) 0xDA, // 80
            (byte) 0xCB, (byte) 0xA5, (byte) 0xE0, (byte) 0xF4, 0x0E, 0x75, 0x74, (byte) 0x82, // 88
            (byte) 0xF7, 0x05, (byte) 0xF0, (byte) 0xBD, (byte) 0xC7, (byte) 0x8D, (byte) 0xA1, (byte) 0xB1, // 96
            0x0D, 0x16, (byte) 0xB4, 0x6F, (byte) 0x85, 0x3C, 0x56, 0x0B, // 104
            0x26, (byte) 0xF3, (byte) 0xC5, (byte) 0xF1, 0x2C, 0x64, 0x1B, 0x43, // 112
            0x62, 0x5A, 0x63, (byte) 0xD6, 0x7C, 0x2C, 0x42, 0x06 // 120
    };
    protected static final int HANDSHAKE_STEP = 2;
    /**
     * Initial capacity of the KX0 buffers and size of the resume fingerprint input, which must
     * hold the key stream, the KX0 frame without its key field, and the trailer.
     */
    protected static final int CHUNK_LEN = 256;
    /**
     * Label passed to every openChannel call that installs cipherState.
     */
    protected static final byte[] CHANNEL_KEY_LABEL = new byte[]{'a', 'b', 'c', 'd', '1', '2', '3', '4', 'a', 'b', 'c', 'd', '1',
            '2', '3', '4'};
    /**
     * Appended after the KX1 bytes in computeFinishedHash before digesting.
     */
    protected static final byte[] KX1_MAC_LABEL = new byte[]{'a', 'b', 'c', 'd', 'a', 'b',
            'c', 'd', 'a', 'b', 'c', 'd', 'a', 'b', 'c', 'd'};
    /**
     * Appended to the data hashed by appendKx2Signature in both media branches.
     */
    protected static final byte[] KX2_SIGN_LABEL = new byte[]{'a', 'b', 'c', 'd', 'e', 'f',
            'g', 'h', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h'};
    /**
     * Appended after the replacement data in appendKx2Mac.
     */
    protected static final byte[] KX2_MAC_LABEL = new byte[]{'q', 'r', 's', 't', 'u', 'v',
            'w', 'x', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x'};
    /**
     * Ends the data digested into the DesCipher key in the anonymous branch of analyzeKx3Message.
     */
    protected static final byte[] KX3_KEY_LABEL = new byte[]{'S', 'A', 'L', 'T', '_', 'P',
            'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', '_', '1'};
    /**
     * Appended to the decrypted peer nonce to recompute the digest that follows it in the
     * anonymous KX3 secret.
     */
    protected static final byte[] KX3_NONCE_LABEL = new byte[]{'q', 'm', 'w', 'n', 'e', 'b',
            'r', 'v', 't', 'g', 'y', 'c', 'u', 'c', 'i', 'x'};
    /**
     * Follows both nonces in the key material handed to session.setSessionKey after a nonce-based
     * KX3.
     */
    protected static final byte[] SESSION_KEY_LABEL = new byte[]{'S', 'A', 'L', 'T', '_', 'P',
            'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', '_', '2'};
    protected static final byte[] LABEL_D = new byte[]{'p', 'g', 'k', 'f', 'i', 'd',
            'u', 'r', 'j', 'h', 's', 'g', 'c', 'b', 's', 'g'};
    /**
     * Ends the data digested into the resume fingerprint of KX0.
     */
    protected static final byte[] KX0_TRAILER = new byte[]{'l', 'm', 'n', 'o', 'p', 'q',
            'r', 's', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's'};
    /**
     * Ends the data whose digest the decrypted certificate-mode KX3 secret must contain.
     */
    protected static final byte[] KX3_HASH_LABEL = new byte[]{'a', 'b', 'c', 'd', 'i', 'j', 'k',
            'l', 'a', 'b', 'c', 'd', 'i', 'j', 'k', 'l'};
    /**
     * Ends the data whose signature signerCert must verify in the DH branch of analyzeKx3Message.
     */
    protected static final byte[] KX3_SIGN_LABEL = new byte[]{'a', 'b', 'c', 'd', 'n', 'm',
            'o', 'p', 'a', 'b', 'c', 'd', 'n', 'm', 'o', 'p'};
    /**
     * Mixed with the digest of the DH shared secret to derive the key that encrypts the name and
     * password sent in KX2.
     */
    protected static final byte[] CREDENTIALS_KEY_LABEL = new byte[]{'S', 'A', 'L', 'T', '_', 'P',
            'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', '_', '3'};
    /**
     * Fixed 8-byte IV for the credential encryption in buildKx2Response.
     */
    protected static final byte[] CREDENTIALS_IV = new byte[]{'z', 'x', 'c', 'v', 'b', 'n',
            'm', 'a'};
    /**
     * Initial capacity of the KX2 body and message buffers; ByteArrayOutputStream grows past it
     * when needed.
     */
    protected static final int SMALL_BUF = 2000;
    /**
     * Size of the scratch arrays that hold concatenated frames for hashing; the combined lengths
     * must fit, or System.arraycopy throws.
     */
    protected static final int BUF_LEN = 3000;
    /**
     * Width of a length-prefix short; keyStart, keyEnd and several KX2 offsets add it to step over
     * one.
     */
    protected static final int COUNT_TWO = 2;
    /**
     * Four bytes after the hash slot of the anonymous KX3 secret, counted in its encrypted length.
     */
    protected static final int COUNT_FOUR = 4;
    /**
     * zLen used for certificate media when storeFP is set; the signature spliced at markerPos
     * later overwrites this many bytes.
     */
    protected static final short ANON_LEN = 40;
    /**
     * Capacity of zBuf and encKeyBuf in a full exchange, before they hold a DH public value, an
     * encrypted nonce or encrypted credentials.
     */
    protected static final short FULL_LEN = 256;
    /** Local configuration (media kind, key type, credentials). */
    protected MediaKit config;
    /** Kind of the last message built or analyzed. */
    protected byte messageKind;
    /** Remote endpoint address. */
    protected InetAddress peerAddress;
    /** Remote endpoint port. */
    protected short peerPort;
    /** Local endpoint address. */
    protected InetAddress localAddress;
    /** Local endpoint port. */
    protected short localPort;
    /** First certificate read from the KX1 message. */
    protected CpkCertificate peerCert;
    /** Second certificate read from the KX1 message. */
    protected CpkCertificate signerCert;
    /** Local certificate material used during KX. */
    protected CpkCertificate localCert;
    /** Minor version observed in the current frame. */
    protected byte minorVersion;
    /** Major version observed in the current frame. */
    protected byte majorVersion;
    /** Handshake frame type discriminator. */
    protected byte messageType;
    /** Nonce from peer handshake. */
    protected byte[] nonce;
    /** Selector byte read after the nonce. */
    protected byte kxSelector;
    /** Handshake mode; 0 means the KX1 message carries a MAC. */
    protected byte mode;
    /** Supported capabilities from peer. */
    protected ServerCapabilities peerCaps;
    /** Selector byte. */
    protected byte kxFlag;
    /** Length of the peer DH value in bytes. */
    protected short dhLen;
    /** Peer DH contribution. */
    protected byte[] peerDhKey;
    /** Random nonce sent in collaboration mode. */
    protected byte[] randomB;
    /** Random nonce encrypted for the peer. */
    protected byte[] nonceA;
    /** Length of key buffer. */
    protected short keyLen = 0;
    /** Key material sent in the KX2 message. */
    protected byte[] encKeyBuf;
    /** Length of token buffer. */
    protected short zLen = 0;
    /** Temporary token material. */
    protected byte[] zBuf;
    /** Length of supplemental acknowledgment buffer. */
    protected short acLen = 1;
    /** Acknowledgement buffer. */
    protected byte[] ackBuf;
    /** MAC verification buffer. */
    protected byte[] macData;
    /** Shared secret derived from DH exchange. */
    private byte[] sharedSecret;
    /** Capabilities acknowledged during handshake. */
    protected ServerCapabilities negotiatedCaps;
    /** Nonce sent in the KX0 message. */
    protected byte[] clientNonce;
    /** Nonce sent in the KX2 message when no certificate is used. */
    protected byte[] localNonce;
    /** Parsed error message content. */
    protected String errorText;
    /** Start offset of the address block in the KX1 message. */
    protected int startPos;
    /** End offset of the address block in the KX1 message. */
    protected int endPos;
    /** Offset of the MAC or signature field. */
    protected int markerPos;
    /** Declared message length. */
    protected int messageLength;
    /** Handshake frame reader. */
    protected DataReader inputReader;
    /** Writer for the KX2 message. */
    protected CountingDataOutputStream outStream;
    /** Reader for subsequent handshake phases. */
    protected DataReader kxReader;
    /** KX0 message as sent. */
    protected byte[] header;
    /** Raw handshake input stream. */
    protected SeekableInputStream rawInput;
    /** Output buffer used for responses. */
    protected ByteArrayOutputStream outBuffer;
    /** Input stream dedicated to KX phase processing. */
    protected SeekableInputStream kxInput;
    /** Copy of the received KX1 message. */
    protected byte[] payload;
    /** Installed channel descriptor. */
    protected SecureChannel cipherState;
    /** Set when the negotiated capabilities allow it and the local key type is 1. */
    protected boolean useDhKx = false;
    /** Diagnostic switch disabled by default. */
    private static boolean verbose = false;
    /** Shared random source. */
    private static final Random RANDOM = new SecureRandom();

    public KeyExchange() {
        config = new MediaKit();
    }

    /**
     * Creates a new instance with the given configuration.
     *
     * @param config local configuration
     */
    public KeyExchange(MediaKit config) {
        // Keeps the caller's configuration; media kind, key type, credentials, signing and
        // decryption all come from it.
        this.config = config;
    }

    /**
     * Overwrites split in place from index with every byte of sign and returns the same array, not
     * a copy; index + sign.length must not exceed split.length, or the loop throws
     * ArrayIndexOutOfBoundsException. Example: a 10-byte split, index 4 and a 3-byte sign change
     * bytes 4 to 6 only.
     */
    protected byte[] spliceBytes(byte[] split, int index, byte[] sign) {
        int i, j;
        for (i = 0, j = index; i < sign.length; i++, j++)
            split[j] = sign[i];
        return split;
    }

    /**
     * Completes a full-exchange KX2 by splicing a signature or an encrypted secret into outBuffer,
     * which buildKx2Message left holding the same bytes as kx2Message. It reads header, payload,
     * messageLength, startPos, endPos, markerPos, zLen and keyLen from earlier steps, so
     * buildKx2Response calls it only after building KX2 and copying KX1 into payload.
     */
    protected void appendKx2Signature(ByteArrayOutputStream kx2Message) throws GatewayException {
        try {
            byte[] kx2Bytes = kx2Message.toByteArray();
            int kx2Length = kx2Bytes.length;
            Digest dig = new Md5Digest();
            byte[] signInput = new byte[BUF_LEN];
            byte[] hash = new byte[DIGEST_LEN];

            // Certificate media: the local key signs a digest over KX0, KX1 and KX2. Anonymous and
            // password media instead put the digest inside a block encrypted to the peer
            // certificate.
            if ((config.getMediaKind() != MediaKit.ANONYMOUS_MEDIA) && (config.getMediaKind() != MediaKit.USER_PASSWORD_MEDIA)) {
                // Hash KX0, KX1 and KX2 with cleared address blocks and without the signature field
                System.arraycopy(header, 0, signInput, 0, header.length);
                // KX1 follows the KX0 frame as it was sent, including any resume fingerprint.
                System.arraycopy(payload, 0, signInput, header.length, messageLength);
                // Zeros endPos - startPos + 1 bytes, the inclusive address block found while
                // parsing KX1; for example startPos 5 and endPos 14 clears ten bytes.
                ByteUtils.clearBytes(signInput, header.length + startPos, endPos - startPos + 1);
                // KX2 up to its z data follows, and the same KX1 offsets are reused to clear the
                // address range of the KX2 copy.
                System.arraycopy(kx2Bytes, 0, signInput, header.length + messageLength,
                        markerPos);
                ByteUtils.clearBytes(signInput, header.length + messageLength + startPos,
                        endPos - startPos + 1);
                // Skips the zLen bytes at markerPos, the slot the signature will fill, and copies
                // the rest of KX2. Example: kx2Length 300, markerPos 100 and zLen 40 copy bytes 0
                // to 99 and 140 to 299, 260 bytes in all, so the label lands at header.length +
                // messageLength + 260.
                System.arraycopy(kx2Bytes, markerPos + zLen, signInput,
                        header.length + messageLength + markerPos,
                        kx2Length - (markerPos + zLen));
                System.arraycopy(KX2_SIGN_LABEL, 0, signInput,
                        header.length + messageLength + kx2Length - zLen, KX2_SIGN_LABEL.length);
                dig.update(signInput, 0,
                        header.length + messageLength + kx2Length - zLen + KX2_SIGN_LABEL.length);
                hash = dig.doFinal();
                // The signing input is DIGEST_LEN bytes long; the digest fills its start, and any
                // remainder stays zero.
                byte[] digPadded = new byte[DIGEST_LEN];
                System.arraycopy(hash, 0, digPadded, 0, hash.length);
                byte[] signedDigest = config.signData(digPadded, 0, digPadded.length);
                // The signature replaces the z data at markerPos. outBuffer is then emptied and
                // refilled through outStream, which writes into it, so the caller's stream ends up
                // holding the signed frame.
                byte[] signedMessage = spliceBytes(outBuffer.toByteArray(), markerPos, signedDigest);
                outBuffer.reset();
                outStream.write(signedMessage);
            } else {
                // Secret block layout: nonceA, randomB, then a DIGEST_LEN hash slot, 52 bytes for
                // 16-byte nonces; password media add a 32-byte name slot and a 16-byte password
                // slot, for 100 bytes.
                int secretBlockLen = nonceA.length + randomB.length + DIGEST_LEN;

                if (config.getMediaKind() == MediaKit.USER_PASSWORD_MEDIA)
                    secretBlockLen = secretBlockLen + 32 + 16;

                byte[] secretBlock = new byte[secretBlockLen];
                // Hash KX1 and KX2 with cleared address block and without the key field
                System.arraycopy(payload, 0, signInput, 0, messageLength);
                System.arraycopy(kx2Bytes, 0, signInput, messageLength,
                        markerPos + zLen + COUNT_TWO);
                // clear Kx1FP
                ByteUtils.clearBytes(signInput, startPos, endPos - startPos + 1);
                // Skips the keyLen bytes of key data, which the encrypted block will replace, and
                // copies the rest of KX2; only the KX1 address block is cleared in this branch.
                System.arraycopy(kx2Bytes, markerPos + zLen + COUNT_TWO + keyLen,
                        signInput, messageLength + markerPos + zLen + COUNT_TWO,
                        kx2Length - markerPos - zLen - COUNT_TWO - keyLen);
                System.arraycopy(KX2_SIGN_LABEL, 0, signInput, messageLength + kx2Length - keyLen,
                        KX2_SIGN_LABEL.length);
                dig.update(signInput, 0,
                        messageLength + kx2Length - keyLen + KX2_SIGN_LABEL.length);
                hash = dig.doFinal();

                // Fills the block with our nonce, the randomB value that analyzeKx3Message later
                // feeds into the DesCipher key, and the digest.
                System.arraycopy(nonceA, 0, secretBlock, 0, nonceA.length);
                System.arraycopy(randomB, 0, secretBlock, nonceA.length, randomB.length);
                System.arraycopy(hash, 0, secretBlock, nonceA.length + randomB.length, hash.length);
                if (config.getMediaKind() == MediaKit.USER_PASSWORD_MEDIA) {
                    // Add secondary name and password
                    byte[] passwordBytes = config.getPassword().getBytes();
                    byte[] nameBytes = config.getSecondaryName().getBytes();

                    // The name starts right after the hash slot and the password 32 bytes later;
                    // slot bytes left unused keep the zeros from allocation.
                    System.arraycopy(nameBytes, 0, secretBlock,
                            nonceA.length + randomB.length + DIGEST_LEN, nameBytes.length);
                    System.arraycopy(passwordBytes, 0, secretBlock,
                            nonceA.length + randomB.length + DIGEST_LEN + 32, passwordBytes.length);
                }

                // Encrypts the block to the peer certificate, which analyzeKx1Message checked
                // against its signer and buildKx2Response verified against a root certificate.
                byte[] signedDigest = peerCert.padEncrypt(secretBlock, secretBlockLen);

                byte[] message = outBuffer.toByteArray();
                // The result overwrites the key data, which starts after markerPos, the zLen bytes
                // of z data and the two-byte key length.
                byte[] signedMessage = spliceBytes(message, markerPos + zLen + COUNT_TWO, signedDigest);
                outBuffer.reset();
                outStream.write(signedMessage);
            }
        } catch (IOException e1) {
            // IO failures map to error code 6; GatewayExceptions from signing or encryption keep
            // their own code, with this prefix added.
            throw new GatewayException("AddKx2Sig: failed" + e1.toString(), 6);

        } catch (GatewayException e2) {
            throw new GatewayException("AddKx2Sig: failed" + e2.toString(), e2.getErrorCode());
        }
    }

    /**
     * Writes a digest over the received KX1 data and the KX2 message into the
     * KX2 message at the marker position.
     *
     * @param kx2Message the KX2 message
     * @param aReplace         data hashed in place of the marker field
     * @throws GatewayException
     */
    protected void appendKx2Mac(ByteArrayOutputStream kx2Message, byte[] aReplace)
            throws GatewayException {
        try {
            byte[] kx2Bytes = kx2Message.toByteArray();

            // Whatever the KX1 reader has not yet consumed counts as KX1; analyzeKx1Message
            // rewinds it, so on the resume path this is the whole frame.
            int kx1Length = inputReader.available();

            int kx2Length = kx2Bytes.length;

            byte[] kx1Bytes = new byte[kx1Length];

            Digest dig = new Md5Digest();
            byte[] signInput = new byte[BUF_LEN];

            byte[] hash = new byte[DIGEST_LEN];

            inputReader.read(kx1Bytes, 0, kx1Length);
            System.arraycopy(kx1Bytes, 0, signInput, 0, kx1Length);
            // clear Kx1FP
            ByteUtils.clearBytes(signInput, startPos, endPos - startPos + 1);

            // KX2 is copied without its DIGEST_LEN placeholder at markerPos, and aReplace stands
            // in for it after the rest. Example: kx1Length 200, kx2Length 60 and markerPos 30 put
            // KX2 bytes 0 to 29 at 200, bytes 50 to 59 at 230, and aReplace at 240.
            System.arraycopy(kx2Bytes, 0, signInput, kx1Length, markerPos);
            System.arraycopy(kx2Bytes, markerPos + DIGEST_LEN, signInput,
                    kx1Length + markerPos, kx2Length - markerPos - DIGEST_LEN);
            System.arraycopy(aReplace, 0, signInput,
                    kx1Length + kx2Length - DIGEST_LEN, aReplace.length);
            System.arraycopy(KX2_MAC_LABEL, 0, signInput, kx1Length + kx2Length
                    + aReplace.length - DIGEST_LEN, KX2_MAC_LABEL.length);
            dig.update(signInput, 0, kx1Length + kx2Length + aReplace.length
                    - DIGEST_LEN + KX2_MAC_LABEL.length);
            hash = dig.doFinal();
            // The digest is spliced into kx2Bytes at markerPos; placeholder bytes beyond its
            // length keep their earlier content. outBuffer is then emptied and refilled through
            // outStream.
            byte[] signedMessage = spliceBytes(kx2Bytes, markerPos, hash);
            outBuffer.reset();
            outStream.write(signedMessage);
        } catch (IOException e1) {
            // Read or write failures become error code 6.
            throw new GatewayException("AddKx2Sig: failed" + e1.toString(), 6);
        }
    }

    /**
     * Accepts the connect-OK frame that may follow our KX2. The declared size and both
     * address/port pairs are read and discarded, and only the major version and type byte are
     * checked.
     */
    public void handleConnectOk(Session session, byte[] buffer, int bufferLength)
            throws GatewayException {
        try {
            SeekableInputStream baInputStream = new SeekableInputStream(buffer, 0, bufferLength);
            DataInputStream inputStream = new DataReader(baInputStream);
            // Valid only right after KX2 was built; any other state, like a frame type other than
            // MSG_CONNECT_OK, fails with code 10.
            if (messageKind == MSG_KX2) {
                // Size of message
                inputStream.readShort();
                // major.minor
                majorVersion = inputStream.readByte();
                // Requires an exact major version match, stricter than checkProtocolVersion; the
                // minor byte is stored but not checked here.
                if (majorVersion != VERSION_PROTO) {
                    throw new GatewayException("AnalyzeConnectOKMessage: incompatible protocol", 12);
                }
                minorVersion = inputStream.readByte();
                // The type of message: connect OK
                messageType = inputStream.readByte();

                if (messageType == MSG_CONNECT_OK) {
                    SocketConnection.readAddress(inputStream);
                    inputStream.readShort();
                    SocketConnection.readAddress(inputStream);
                    inputStream.readShort();
                    // Moves the state past KX2, so analyzeKx3Message will reject later input.
                    messageKind = MSG_CONNECT_OK;
                } else {
                    throw new GatewayException(
                            "AnalyzeConnectOKMessage: This Message kind is not supported yet " + messageKind,
                            10);
                }
            } else {
                throw new GatewayException(
                        "AnalyzeConnectOKMessage: This Message kind is not supported yet " + messageKind,
                        10);
            }
        } catch (IOException e) {
            // A truncated frame surfaces here as an end-of-stream IOException and maps to code 8.
            throw new GatewayException("AnalyzeConnectOKMessage: problem while receiving end connect", 8);
        }

    }

    /**
     * Parses the peer's KX1 reply to our KX0 and checks the versions, the certificate size
     * category, the MAC in mode 0 and, for a full exchange, that the signer certificate pairs with
     * the peer certificate. On success the reader is rewound so buildKx2Response can read the
     * frame again.
     */
    public void analyzeKx1Message(Session session, byte[] buffer, int bufferLength)
            throws GatewayException {
        try {
            // KX0 must have been sent first; otherwise code 10.
            if (messageKind != MSG_KX0) {
                throw new GatewayException(
                        "AnalyzeKX1Message: This Message kind is not supported yet " + messageKind,
                        10);
            }

            rawInput = new SeekableInputStream(buffer, 0, bufferLength);
            inputReader = new DataReader(rawInput);
            // Fresh DH_LEN buffer for the peer value; a shorter dhLen leaves trailing zeros in it.
            peerDhKey = new byte[DH_LEN];
            // The whole buffer is taken as the frame; handleKx1Message requires the declared size
            // to equal it.
            messageLength = bufferLength;
            handleKx1Message(session);
            // The state advances before the type check, so a parsed error frame still leaves
            // messageKind at MSG_KX1 when the exception below is thrown.
            messageKind = MSG_KX1;
            if (messageType == MSG_KX1) {
                // Check protocol versions
                checkProtocolVersion();
                // Check Certcode and type
                byte certcode = peerCert.getSizeCategory();
                // Checks the peer certificate's size category against the capabilities the peer
                // advertised.
                peerCaps.checkKeyCode(certcode);
                // verify MAC
                if (mode == 0) {
                    // Mode 0 frames carry a MAC; it is recomputed from the current session key and
                    // the received bytes and compared over the full recomputed length, failing
                    // with code 6.
                    byte[] verbuf = computeFinishedHash(session);
                    if (!ByteUtils.regionEquals(verbuf, 0, macData, 0, verbuf.length))
                        throw new GatewayException("AnalyzeKX1Message: the message verify FP was failed", 6);
                }
                // For a full exchange (kxKind not 0) the two certificates read from KX1 must form
                // a pair.
                if (session.getKxKind() != 0)
                    CpkCertificate.checkPair(peerCert, signerCert);
                // Rewinds to the frame start; buildKx2Response and appendKx2Mac read the frame
                // again from here.
                inputReader.reset();
            } else {
                throw new GatewayException("CKXMessageData: This Message kind is not supported yet "
                        + messageKind, 10);
            }

        } catch (IOException e) {
            // Read failures map to code 6.
            throw new GatewayException(e.toString(), 6);
        }

    }

    /**
     * Verifies the peer's reply to our KX2 and, in the nonce-based branch, installs the session
     * key and peer id. The reply starts with a length short followed by a signed or encrypted
     * block whose size depends on media kind: the local key size for certificates, 128 in the DH
     * branch otherwise, and at least 56 bytes of reply for anonymous nonce mode.
     */
    public void analyzeKx3Message(Session session, byte[] buffer, int bufferLength)
            throws GatewayException {
        try {
            if (messageKind == MSG_KX2) {
                // DH branch: initCipher already set the session key, so only the peer's signature
                // over both directions is checked.
                if (useDhKx) {
                    kxInput = new SeekableInputStream(buffer, 0, bufferLength);
                    kxReader = new DataReader(kxInput);
                    // The length short is hashed back in as read and is not used to size anything.
                    short nSecretLen = kxReader.readShort();
                    ByteArrayOutputStream signedBuf = new ByteArrayOutputStream(BUF_LEN);
                    DataOutputStream signedOut = new CountingDataOutputStream(signedBuf);
                    byte[] sentBytes = outBuffer.toByteArray();
                    int encryptedLen;

                    if ((config.getMediaKind() != MediaKit.ANONYMOUS_MEDIA) && (config.getMediaKind() != MediaKit.USER_PASSWORD_MEDIA))
                        encryptedLen = localCert.getKeySize();
                    else
                        encryptedLen = 128;

                    // A reply too short for the signature is parsed as an error frame, starting
                    // after the length short and without a size check, and its text becomes the
                    // message of the code 26 exception.
                    if (encryptedLen > bufferLength) {
                        handleErrorMessage(false, kxReader);
                        throw new GatewayException(errorText, 26);
                    }
                    // Signed data: KX2 as sent, KX1 with its address block zeroed (payload itself
                    // is modified), the length short, everything after the signature, then
                    // KX3_SIGN_LABEL.
                    signedOut.write(sentBytes, 0, sentBytes.length);
                    // clear Kx1FP
                    ByteUtils.clearBytes(payload, startPos, endPos - startPos + 1);
                    signedOut.write(payload, 0, messageLength);
                    byte[] signature;
                    if ((config.getMediaKind() != MediaKit.ANONYMOUS_MEDIA) && (config.getMediaKind() != MediaKit.USER_PASSWORD_MEDIA))
                        signature = new byte[localCert.keySize];
                    else
                        signature = new byte[128];
                    signedOut.writeShort(nSecretLen);
                    // Bytes after the length short and the signature; for a 128-byte signature in
                    // a 300-byte reply that is bytes 130 to 299.
                    signedOut.write(buffer, signature.length + 2, bufferLength - signature.length - 2);
                    signedOut.write(KX3_SIGN_LABEL, 0, KX3_SIGN_LABEL.length);
                    // The signature itself sits right after the length short.
                    System.arraycopy(buffer, 2, signature, 0, signature.length);

                    // signerCert is the second certificate of KX1, which buildKx2Response checked
                    // against a root certificate on this path; a failed check gives code 27.
                    if (!signerCert.verifySignature(signedBuf.toByteArray(), signature))
                        throw new GatewayException("Authenticate GW failed", 27);

                } else {
                    // Nonce branch: recovers the peer's nonce, checks a digest bound to our KX2,
                    // then derives the session key from both nonces.
                    Digest dig = new Md5Digest();
                    kxInput = new SeekableInputStream(buffer, 0, bufferLength);
                    kxReader = new DataReader(kxInput);
                    short nSecretLen = kxReader.readShort();
                    int encryptedLen;
                    byte[] secret;
                    // offset of the peer nonce inside secret
                    int secretOffset;

                    // Certificate media: the peer's block was encrypted to our key.
                    if ((config.getMediaKind() != MediaKit.ANONYMOUS_MEDIA) && (config.getMediaKind() != MediaKit.USER_PASSWORD_MEDIA)) {
                        byte[] peerKey = new byte[KEY_LEN];
                        ByteArrayOutputStream signedBuf = new ByteArrayOutputStream(BUF_LEN);
                        DataOutputStream signedOut = new CountingDataOutputStream(signedBuf);
                        byte[] sentBytes = outBuffer.toByteArray();
                        encryptedLen = localCert.getKeySize();
                        if (encryptedLen > bufferLength) {
                            handleErrorMessage(false, kxReader);
                            throw new GatewayException(errorText, 26);
                        }

                        // Decrypts with the local private key. The code then reads a leading byte,
                        // the peer nonce at 1, a digest at nonceA.length + 1 and a KEY_LEN peer
                        // key at nonceA.length + DIGEST_LEN + 1, that is offsets 1, 17 and 37 for
                        // 16-byte nonces.
                        secret = config.rsaDecrypt(buffer, 2, nonceA.length + DIGEST_LEN
                                + peerKey.length);
                        System.arraycopy(secret, nonceA.length + DIGEST_LEN + 1, peerKey, 0, peerKey.length);
                        // Digest input: KX2 as sent, the length short, the reply after the
                        // encrypted block, our nonceA, the peer key, then KX3_HASH_LABEL.
                        signedOut.write(sentBytes, 0, sentBytes.length);
                        signedOut.writeShort(nSecretLen);
                        signedOut.write(buffer, localCert.keySize + 2, bufferLength - localCert.keySize - 2);
                        signedOut.write(nonceA, 0, nonceA.length);
                        signedOut.write(peerKey, 0, peerKey.length);
                        signedOut.write(KX3_HASH_LABEL, 0, KX3_HASH_LABEL.length);

                        dig.update(signedBuf.toByteArray());
                        byte[] expectedHash = dig.doFinal();
                        // The digest must match the slot after the peer nonce; otherwise code 27.
                        if (!ByteUtils.regionEquals(expectedHash, 0, secret, nonceA.length + 1,
                                expectedHash.length))
                            throw new GatewayException("Authenticate GW failed", 27);
                        // The peer nonce starts one byte in.
                        secretOffset = 1;
                    } else {
                        ByteArrayOutputStream signedBuf = new ByteArrayOutputStream(BUF_LEN);
                        CountingDataOutputStream signedOut = new CountingDataOutputStream(signedBuf);
                        // Holds the peer nonce plus its label for the check below; 100 bytes
                        // leaves room for 16 + 16.
                        byte[] hashInput = new byte[100];
                        // length of the encrypted part after the length field
                        int encLen = nonceA.length + DIGEST_LEN + COUNT_FOUR;
                        encryptedLen = encLen + 16;
                        if (bufferLength < encryptedLen) {
                            handleErrorMessage(false, kxReader);
                            throw new GatewayException(errorText, 26);
                        }

                        // DesCipher key input: the randomB we sent in KX2, the length short, the
                        // reply after the encrypted part, then KX3_KEY_LABEL; the length passed to
                        // update equals everything written.
                        signedOut.write(randomB, 0, randomB.length);
                        signedOut.writeShort(nSecretLen);
                        signedOut.write(buffer, encLen + 2, bufferLength - (encLen + 2));
                        signedOut.write(KX3_KEY_LABEL);

                        dig.update(signedBuf.toByteArray(), 0, randomB.length + 2
                                + bufferLength - (encLen + 2) + KX3_KEY_LABEL.length);
                        byte[] desKeyBytes = dig.doFinal();
                        // A new 8-byte IV of zeros, passed with false to build the decrypting
                        // cipher.
                        byte[] iv = new byte[8];
                        DesCipher desKey = new DesCipher(desKeyBytes);
                        BufferedCipher decryptCipher = new PaddedBlockCipher(desKey, iv, false);
                        secret = new byte[200];

                        ByteUtils.clearBytes(secret, nonceA.length + DIGEST_LEN, COUNT_FOUR);

                        // Decrypts the encLen bytes after the length short into the start of
                        // secret.
                        decryptCipher.processBytes(buffer, 2, secret, 0, encLen);

                        // The peer nonce sits at offset 0, and its digest with KX3_NONCE_LABEL
                        // must equal the bytes that follow it, else code 27; both labels are 16
                        // bytes, so the update length covers nonce and label.
                        System.arraycopy(secret, 0, hashInput, 0, nonceA.length);
                        System.arraycopy(KX3_NONCE_LABEL, 0, hashInput, nonceA.length, KX3_NONCE_LABEL.length);
                        dig.update(hashInput, 0, nonceA.length + KX3_KEY_LABEL.length);
                        byte[] nonceHash = dig.doFinal();
                        if (!ByteUtils.regionEquals(nonceHash, 0, secret, nonceA.length,
                                nonceHash.length))
                            throw new GatewayException("Authenticate GW failed", 27);
                        // The peer nonce starts at offset 0 here.
                        secretOffset = 0;
                    }
                    // Derive the session key from both nonces
                    byte[] keyMaterial = new byte[2 * nonceA.length + 50];
                    // Key material: our nonceA, the peer nonce taken from secret at secretOffset,
                    // then SESSION_KEY_LABEL, 48 bytes for 16-byte nonces; the array has room for
                    // more.
                    System.arraycopy(nonceA, 0, keyMaterial, 0, nonceA.length);
                    System.arraycopy(secret, secretOffset, keyMaterial, nonceA.length,
                            nonceA.length);
                    System.arraycopy(SESSION_KEY_LABEL, 0, keyMaterial, nonceA.length * 2, SESSION_KEY_LABEL.length);
                    session.setSessionKey(keyMaterial, 0, nonceA.length * 2 + SESSION_KEY_LABEL.length);
                    // Replaces cipherState with a channel keyed by the new session key and the
                    // capabilities negotiated in buildKx2Response.
                    cipherState = session.getSessionKey().openChannel(CHANNEL_KEY_LABEL, negotiatedCaps);
                    // Steps over the encrypted block, two strings and a short to reach the
                    // optional peer id.
                    kxReader.skipBytes(encryptedLen);
                    kxReader.readString();
                    kxReader.readString();
                    kxReader.readShort();
                    // An id is present when at least two bytes remain: in a 100-byte reply,
                    // position 98 gives 99 < 100 and reads it, while position 99 sets -1.
                    if (kxInput.getPosition() + 1 < bufferLength)
                        session.setPeerId(kxReader.readShort());
                    else
                        session.setPeerId((short) -1);
                }
                // Reached in both branches once verification passed.
                messageKind = MSG_KX_DONE;
            } else {
                throw new GatewayException("CKXMessageData: This Message kind is not supported yet "
                        + messageKind, 10);
            }
        } catch (IOException e) {
            // Read failures map to code 27, the same code as a failed authentication.
            throw new GatewayException(e.toString(), 27);
        }
    }

    /**
     * Builds the opening frame: length short, versions, type, greeting, exchange type, ID_COUNT
     * ids and a fresh client nonce. On resume (kxKind 0) the current key bytes follow the type and
     * are then partly overwritten by a fingerprint; the final bytes stay in header for the KX2
     * signature.
     */
    public ByteArrayOutputStream buildKx0Message(Session session) throws GatewayException {
        SecureSession sessionKey = session.getSessionKey();
        short[] ids = new short[ID_COUNT];
        int kxKind = session.getKxKind();
        byte[] fingerprintInput = new byte[CHUNK_LEN];
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream(CHUNK_LEN);
            CountingDataOutputStream messageWriter = new CountingDataOutputStream(body);
            messageWriter.write(VERSION_PROTO);
            messageWriter.write(VERSION_MINOR_MIN);
            messageWriter.write(MSG_KX0);

            messageWriter.write(GREETING.getBytes());

            int keyEnd = 0, keyStart = 0;
            clientNonce = new byte[BLOCK_LEN];
            RANDOM.nextBytes(clientNonce);
            if (kxKind == 0) {
                messageWriter.writeShort(KX0_TYPE_RESUME);
                // The key is excluded from the fingerprint below
                keyStart = messageWriter.getWrittenCount() + COUNT_TWO;
                byte[] keyBytes = sessionKey.getKeyCopy().toByteArray();
                messageWriter.write(keyBytes);
                keyEnd = messageWriter.getWrittenCount() + COUNT_TWO;
                // Only the first id slot carries the resumed peer id; the others stay 0.
                ids[0] = session.getPeerId();
            } else {
                messageWriter.writeShort(KX0_TYPE_FULL);
                // Full exchange: keyStart equals keyEnd, so the key field is empty and no
                // fingerprint is computed.
                keyStart = messageWriter.getWrittenCount() + COUNT_TWO;
                keyEnd = messageWriter.getWrittenCount() + COUNT_TWO;
            }
            for (int i = 0; i < ID_COUNT; i++) {
                messageWriter.writeShort(ids[i]);
            }

            messageWriter.write(clientNonce);
            // The length counts the body plus its own two bytes, so it equals the whole frame
            // length.
            short plength = (short) (messageWriter.size() + COUNT_TWO);

            ByteArrayOutputStream kx0Request = new ByteArrayOutputStream(CHUNK_LEN);
            CountingDataOutputStream kx0Writer = new CountingDataOutputStream(kx0Request);
            kx0Writer.writeShort(plength);
            kx0Writer.write(body.toByteArray());
            // header keeps the frame; on resume it is patched below and written out again.
            header = kx0Request.toByteArray();
            // The fingerprint
            if (kxKind == 0) {
                Digest md5 = new Md5Digest();
                int inputLen = 0;
                // Fingerprint input: the session key stream, the frame before the key, the frame
                // after it, then KX0_TRAILER, all within CHUNK_LEN bytes.
                byte[] keyBuf = session.getSessionKey().getKeyStream().toByteArray();
                System.arraycopy(keyBuf, 0, fingerprintInput, 0, keyBuf.length);
                inputLen += keyBuf.length;
                System.arraycopy(header, 0, fingerprintInput, inputLen, keyStart);
                inputLen += keyStart;
                System.arraycopy(header, keyEnd, fingerprintInput, inputLen, header.length - keyEnd);
                inputLen += header.length - keyEnd;
                System.arraycopy(KX0_TRAILER, 0, fingerprintInput, inputLen, KX0_TRAILER.length);
                inputLen += KX0_TRAILER.length;
                md5.update(fingerprintInput, 0, inputLen);
                byte[] fingerprint = md5.doFinal();
                // The fingerprint replaces the start of the key
                System.arraycopy(fingerprint, 0, header, keyStart, fingerprint.length);

                // The stream is emptied and refilled with the patched header, so the returned
                // stream and header match.
                kx0Request.reset();
                kx0Writer.resetWrittenCount();
                kx0Writer.write(header);
            }
            messageKind = MSG_KX0;
            return kx0Request;
        } catch (IOException e) {
            // IO errors map to code 6; GatewayExceptions keep their code.
            throw new GatewayException("KX0Message: IOException " + e.toString(), 6);
        } catch (GatewayException e2) {
            throw new GatewayException("KX0Message: " + e2.toString(), e2.getErrorCode());
        }
    }

    /**
     * Writes KX2 with zero address fields and the local port, then either certificate, z data, key
     * data, capabilities and acknowledgement (mode not 0) or a DIGEST_LEN placeholder and optional
     * local nonce (mode 0). markerPos records where the z data or the placeholder starts, and
     * outBuffer and outStream are kept so a signature or MAC can be spliced in later.
     */
    protected ByteArrayOutputStream buildKx2Message() throws GatewayException {
        ByteArrayOutputStream bodyBuf = new ByteArrayOutputStream(SMALL_BUF);
        CountingDataOutputStream bodyOut = new CountingDataOutputStream(bodyBuf);

        try {
            // Reserves the length short so offsets in the body equal offsets in the final frame;
            // the reserved two bytes are dropped below.
            bodyOut.writeShort(0);
            bodyOut.write(VERSION_PROTO);
            bodyOut.write(VERSION_MINOR_MIN);
            bodyOut.write(MSG_KX2);
            // Zero fields fill the address positions, followed by the localPort read from KX1.
            bodyOut.writeInt(0);
            bodyOut.writeShort(0);
            bodyOut.writeInt(0);
            bodyOut.writeShort(localPort);
            // Mode 1 writes 0; every other mode writes 1.
            if (mode == 1)
                bodyOut.write(0);
            else
                bodyOut.write(1);

            if (mode != 0) {
                localCert.writeTo(bodyOut);
                bodyOut.writeShort(zLen);
                // Offset of the z data, just after its length short; appendKx2Signature puts the
                // signature here, and the encrypted secret starts zLen + 2 bytes later.
                markerPos = bodyOut.getWrittenCount();
                bodyOut.write(zBuf, 0, zLen);
                bodyOut.writeShort(keyLen);
                bodyOut.write(encKeyBuf, 0, keyLen);
                ServerCapabilities.writeCapabilities(bodyOut);
                bodyOut.writeShort(acLen);
                bodyOut.write(ackBuf, 0, acLen);
            } else {
                // Placeholder for the digest written later
                markerPos = bodyOut.getWrittenCount();
                // Reserves DIGEST_LEN bytes at markerPos for appendKx2Mac.
                bodyOut.writePadding(DIGEST_LEN);
                if (localNonce != null)
                    bodyOut.write(localNonce, 0, localNonce.length);
            }

            // plength includes the reserved two bytes, so it equals the final frame length.
            short plength = (short) bodyOut.size();

            ByteArrayOutputStream message = new ByteArrayOutputStream(SMALL_BUF);
            CountingDataOutputStream messageOut = new CountingDataOutputStream(message);
            messageOut.writeShort(plength);
            // Copies the body without its first two bytes behind the real length.
            messageOut.write(bodyBuf.toByteArray(), 2, plength - 2);

            // Kept for appendKx2Signature and appendKx2Mac, which reset outBuffer and rewrite it
            // through outStream.
            outBuffer = message;
            outStream = messageOut;
            messageKind = MSG_KX2;
            return message;
        } catch (IOException e) {
            throw new GatewayException("BuildKX2: Internal error " + e.toString(), 6);
        }
    }

    /**
     * Accepts any major above VERSION_PROTO; at equal major the minor must be at least
     * VERSION_MINOR_MIN. Example: 2.1 fails, while 2.2 and 3.0 pass; failures use code 12.
     */
    protected void checkProtocolVersion() throws GatewayException {
        if (majorVersion < VERSION_PROTO)
            throw new GatewayException("CheckProtVersion: major problem ", 12);
        if (majorVersion == VERSION_PROTO & minorVersion < VERSION_MINOR_MIN)
            throw new GatewayException("CheckProtVersion: minor problem ", 12);
    }

    /**
     * Runs the DH agreement over dhPrime and dhBase with a fresh random private value, writes our
     * public value into encKeyBuf as the KX2 key data, and makes the shared secret the session
     * key. encKeyBuf, peerDhKey and negotiatedCaps must be set first, as buildKx2Response does.
     */
    private void initCipher(Session session) throws GatewayException {
        byte[] privateValue = new byte[DH_LEN];
        sharedSecret = new byte[DH_LEN];
        RANDOM.nextBytes(privateValue);
        DhParameters dhParams = new DhParameters(dhPrime, dhBase);
        DhAgreementBase dh = new DhAgreement(dhParams, privateValue);
        // keyLen tells buildKx2Message to send DH_LEN bytes of encKeyBuf.
        keyLen = DH_LEN;
        dh.writePublic(encKeyBuf, 0, keyLen);
        // Session Encryption
        dh.writeSecret(peerDhKey, sharedSecret, 0, sharedSecret.length);
        // sharedSecret stays in the field because password media derive the credential key from it
        // afterwards.
        session.setSessionKey(sharedSecret, 0, sharedSecret.length);
        cipherState = session.getSessionKey().openChannel(CHANNEL_KEY_LABEL, negotiatedCaps);
    }

    /**
     * Mode byte read from KX1; 0 means the frame carried a MAC.
     */
    public byte getMode() {
        return mode;
    }

    /** Returns the cipherState. */
    public SecureChannel getCipherState() {
        return cipherState;
    }

    /**
     * Computes the MAC over the session key and the KX1 message without its MAC field.
     */
    public byte[] computeFinishedHash(Session session) throws IOException {
        Digest md = new Md5Digest();
        // Hash input: the session key in the first BLOCK_LEN bytes, KX1 without its MAC, then
        // KX1_MAC_LABEL, messageLength + 12 bytes that must fit in MAX_BUF.
        byte[] hashInput = new byte[MAX_BUF];
        session.getSessionKey().copyKeyInto(hashInput);
        // Rewinds so the frame is read from its first byte; markerPos is the MAC offset recorded
        // by handleKx1Message.
        inputReader.reset();
        inputReader.read(hashInput, BLOCK_LEN, markerPos);
        // skip macData
        inputReader.skipBytes(DIGEST_LEN);
        // Reads what follows the MAC. Example: messageLength 300 and markerPos 120 read 120 bytes,
        // skip 20, then read 160 bytes into offset 136.
        inputReader.read(hashInput, BLOCK_LEN + markerPos, messageLength - (DIGEST_LEN + markerPos));
        // clear Kx1FP
        ByteUtils.clearBytes(hashInput, BLOCK_LEN + startPos, endPos - startPos + 1);
        // padding
        System.arraycopy(KX1_MAC_LABEL, 0, hashInput, BLOCK_LEN + messageLength - DIGEST_LEN,
                KX1_MAC_LABEL.length);
        // The digest covers BLOCK_LEN + messageLength - DIGEST_LEN + 16 bytes, 312 in the example.
        md.update(hashInput, 0, BLOCK_LEN + messageLength - DIGEST_LEN + KX1_MAC_LABEL.length);
        return md.doFinal();
    }

    /**
     * Parses an error frame from reader. With sizeFlag the declared size must equal the remaining
     * bytes, and the major version must match exactly. Only when the type is MSG_ERROR are the
     * addresses skipped and errorText set; otherwise errorText keeps its previous value.
     */
    protected void handleErrorMessage(boolean sizeFlag, DataReader reader)
            throws GatewayException {
        try {
            // Fewer than two bytes fails with code 9.
            if (reader.available() < COUNT_TWO)
                throw new GatewayException("HandleErrorMessage: Kx1 message to short", 9);
            // message length
            if (sizeFlag) {
                short messageSize = reader.readShort();
                if (messageSize != reader.available())
                    throw new GatewayException("HandleErrorMessage: incompatible size", 11);
            }
            // major.minor
            majorVersion = reader.readByte();
            if (majorVersion != VERSION_PROTO) {
                throw new GatewayException("HandleErrorMessage: incompatible protocol", 12);
            }
            minorVersion = reader.readByte();
            // The type of message
            messageType = reader.readByte();

            if (messageType == MSG_ERROR) {
                // Peer address
                SocketConnection.readAddress(reader);
                reader.readShort();
                // Local address
                SocketConnection.readAddress(reader);
                reader.readShort();
                errorText = reader.readString();
            }
        } catch (IOException e) {
            // Read failures map to code 6.
            throw new GatewayException("HandleErrorMessage: while reading message " + e.toString(), 6);
        }
    }

    /**
     * Reads KX1 fields into the instance and records offsets the hashing code needs: startPos and
     * endPos bound the address block, and markerPos marks the MAC in mode 0. Mode 0 adds the MAC,
     * kxFlag and a peer id; other modes set token mode on the session instead.
     */
    protected void handleKx1Message(Session session) throws GatewayException {
        try {
            if (messageLength < COUNT_TWO)
                throw new GatewayException("HandleKx1Message: Kx1 message to short", 9);

            // message length
            short messageSize = inputReader.readShort();
            // The declared size counts the size short itself, so it must equal the whole buffer
            // length; a mismatch is code 11.
            if (messageSize != messageLength)
                throw new GatewayException("HandleKx1Message: incompatible size", 11);
            // major.minor
            majorVersion = inputReader.readByte();
            if (majorVersion != VERSION_PROTO) {
                throw new GatewayException("HandleKx1Message: incompatible protocol", 12);
            }
            minorVersion = inputReader.readByte();
            // The type of message
            messageType = inputReader.readByte();

            // Offset of the first address byte, after the size short and three header bytes.
            startPos = rawInput.getPosition();
            // Peer address
            peerAddress = SocketConnection.readAddress(inputReader);
            peerPort = inputReader.readShort();
            // Local address
            localAddress = SocketConnection.readAddress(inputReader);
            // endPos is the last byte of the local address, so the cleared block spans peer
            // address, peer port and local address but not the local port.
            endPos = rawInput.getPosition() - 1;
            localPort = inputReader.readShort();
            if (messageType == MSG_KX1) {
                peerCert = new CpkCertificate(inputReader);
                nonce = new byte[BLOCK_LEN];
                inputReader.readFully(nonce, 0, BLOCK_LEN);
                kxSelector = inputReader.readByte();
                mode = inputReader.readByte();
                if (mode == 0) {
                    // Read macData
                    markerPos = rawInput.getPosition();
                    macData = new byte[DIGEST_LEN];
                    inputReader.readFully(macData, 0, DIGEST_LEN);
                } else {
                    session.setTokenMode(1);
                }
                peerCaps = new ServerCapabilities(inputReader);
                if (mode == 0) {
                    kxFlag = inputReader.readByte();
                }
                dhLen = inputReader.readShort();
                // The DH length must lie in 0 to DH_LEN, or readFully below would run past
                // peerDhKey.
                if ((dhLen < 0) | (dhLen > DH_LEN))
                    throw new GatewayException("HandleKx1Message: DH length error ", 6);
                inputReader.readFully(peerDhKey, 0, dhLen);
                signerCert = new CpkCertificate(inputReader);
                if (mode == 0) {
                    // Mode 0 frames end with the peer id.
                    session.setPeerId(inputReader.readShort());
                }
            } else if (messageType == MSG_ERROR) {
                // Error frames: only the text is read, and analyzeKx1Message then rejects the
                // frame as not KX1.
                errorText = inputReader.readString();
            }
        } catch (IOException e) {
            // Read failures map to code 6.
            throw new GatewayException("HandleKx1Message: while reading message " + e.toString(), 6);
        }

    }

    public byte getMajorVersion() {
        return majorVersion;
    }

    public byte getMinorVersion() {
        return minorVersion;
    }

    /**
     * Answers a parsed KX1. On resume (kxKind 0) it sends a nonce and a MAC built with a channel
     * derived from the current session key. Otherwise it picks a local certificate, checks the
     * negotiated key-exchange capability against certificate types, and either runs DH (useDhKx)
     * or sends nonceA encrypted to the peer certificate, then signs or encrypts the result through
     * appendKx2Signature.
     */
    public ByteArrayOutputStream buildKx2Response(Session session) throws GatewayException {
        ByteArrayOutputStream kx2Reply = null;
        boolean storeFP = false;
        try {
            // Check id of message
            if (messageKind != MSG_KX1) {
                throw new GatewayException(
                        "CKXMessageData: This Message kind is not supported yet " + messageKind,
                        10);
            }
            // The filtered capabilities are used for every channel opened afterwards.
            negotiatedCaps = peerCaps.filterCapabilities();

            if (session.getKxKind() == 0) {
                localNonce = new byte[BLOCK_LEN];

                RANDOM.nextBytes(localNonce);
                // Build the message here
                kx2Reply = buildKx2Message();
                // Channel built from both nonces; its key bytes stand in for the MAC field when
                // appendKx2Mac hashes.
                cipherState = session.getSessionKey().openChannelWithPadding(CHANNEL_KEY_LABEL, localNonce,
                        nonce, negotiatedCaps);

                appendKx2Mac(kx2Reply, cipherState.getSessionKeyBytes());

            } else {
                zBuf = new byte[FULL_LEN];
                encKeyBuf = new byte[FULL_LEN];
                ackBuf = new byte[BLOCK_LEN];

                // storeFP follows the session kxType for anonymous and password media and is set
                // by a DSA key type for certificate media; it decides between DH and the nonce
                // path and selects ANON_LEN below.
                if ((config.getMediaKind() == MediaKit.ANONYMOUS_MEDIA)
                        || (config.getMediaKind() == MediaKit.USER_PASSWORD_MEDIA)) {
                    if (session.getKxType() == 1)
                        storeFP = true;
                } else {
                    if (config.getKeyType() == MediaKit.KEY_TYPE_DSA)
                        storeFP = true;
                }
                if (config.getMediaKind() == MediaKit.ANONYMOUS_MEDIA)
                    localCert = CpkCertificate.createAnonymous(storeFP);
                else if (config.getMediaKind() == MediaKit.USER_PASSWORD_MEDIA)
                    localCert = CpkCertificate.createAnonymousPassword(storeFP);
                else
                    localCert = CpkCertificate.readFrom(config);
                // Capability 4 value 1 needs a local certificate of type 0, 1 or 2, a peer
                // certificate of type 1 or 2 and storeFP clear; value 2 rejects type 1 or 2 on the
                // local or signer certificate, and anonymous or password media without storeFP.
                // Both fail with code 14.
                if (negotiatedCaps.getCapability(4) == 1) {
                    if ((localCert.getCertType() != 2 & localCert.getCertType() != 1
                            & localCert.getCertType() != 0)
                            | (peerCert.getCertType() != 2 & peerCert.getCertType() != 1)
                            | storeFP)
                        throw new GatewayException("PerformKX2: a partie is using a DSA key or a "
                                + "partie is certified by a DSA key", 14);
                } else if (negotiatedCaps.getCapability(4) == 2
                        && (localCert.getCertType() == 2 | localCert.getCertType() == 1
                        | (signerCert.getCertType() == 2 | signerCert.getCertType() == 1)
                        | !storeFP & (config.getMediaKind() == MediaKit.ANONYMOUS_MEDIA || config.getMediaKind() == MediaKit.USER_PASSWORD_MEDIA)))
                    throw new GatewayException("PerformKX2: only DH KX negotiated - "
                            + "no RSA support on one side", 14);

                // DH runs only when the negotiated capabilities allow it and storeFP is set.
                if (negotiatedCaps.supportsDhKx() && storeFP) {
                    useDhKx = true;
                } else {
                    useDhKx = false;
                }
                if (useDhKx) {
                    // DH path: the signer certificate must be signed by the default root for its
                    // type.
                    CpkCertificate rootCert = CpkCertificate.createDefaultFor(signerCert.getCertType());
                    signerCert.verifyDsaSignedBy(rootCert);
                    // Create a secret key
                    initCipher(session);

                    if ((config.getMediaKind() != MediaKit.ANONYMOUS_MEDIA) && (config.getMediaKind() != MediaKit.USER_PASSWORD_MEDIA)) {
                        // storeFP is always set on this path, so certificate media get ANON_LEN.
                        if (storeFP)
                            zLen = ANON_LEN;
                        else
                            zLen = localCert.getKeySize();
                    } else {
                        // Anonymous and password media send a single zero byte as z data.
                        zBuf[0] = 0;
                        zLen = 1;
                    }
                    // Sixteen random acknowledgement bytes are sent on the DH path.
                    acLen = (short) ackBuf.length;
                    RANDOM.nextBytes(ackBuf);
                    if (config.getMediaKind() == MediaKit.USER_PASSWORD_MEDIA) {

                        byte[] passwordBytes = config.getPassword().getBytes();
                        byte[] nameBytes = config.getSecondaryName().getBytes();
                        // Key for the credentials: hash(hash(shared secret), CREDENTIALS_KEY_LABEL)
                        Digest secretDigest = new Md5Digest();
                        // Needs sharedSecret, which initCipher set just above.
                        secretDigest.update(sharedSecret, 0, sharedSecret.length);
                        byte[] digKey = secretDigest.doFinal();
                        Digest keyDigest = new Md5Digest();
                        keyDigest.update(digKey, 0, digKey.length);
                        keyDigest.update(CREDENTIALS_KEY_LABEL, 0, CREDENTIALS_KEY_LABEL.length);
                        byte[] credentialsKey = keyDigest.doFinal();
                        // 48-byte block: name in bytes 0 to 31, password in 32 to 47, random
                        // filler elsewhere. Example: a 5-byte name fills bytes 0 to 4 and byte 5
                        // becomes 0; a 16-byte password gets no terminator.
                        zLen = 48;
                        zBuf = new byte[zLen];
                        byte[] credentials = new byte[zLen];
                        RANDOM.nextBytes(credentials);
                        System.arraycopy(nameBytes, 0, credentials, 0, Math.min(nameBytes.length, 32));
                        if (nameBytes.length < 32) credentials[nameBytes.length] = 0;
                        System.arraycopy(passwordBytes, 0, credentials, 32, Math.min(passwordBytes.length, 16));
                        if (passwordBytes.length < 16) credentials[32 + passwordBytes.length] = 0;
                        // encrypt the client part
                        DesCipher desKey = new DesCipher(credentialsKey);
                        // Encrypts with the fixed CREDENTIALS_IV; the true flag builds the
                        // encrypting cipher, and the 48-byte result becomes the z data.
                        PaddedBlockCipher encryptCipher = new PaddedBlockCipher(desKey, CREDENTIALS_IV, true);
                        encryptCipher.processBytes(credentials, 0, zBuf, 0, zLen);
                    }
                } else {
                    // Nonce path: the peer certificate must be signed by the default root for its
                    // type.
                    CpkCertificate rootCert = CpkCertificate.createDefaultFor(peerCert.getCertType());
                    peerCert.verifyRsaSignedBy(rootCert);
                    nonceA = new byte[BLOCK_LEN];
                    RANDOM.nextBytes(nonceA);
                    if ((config.getMediaKind() != MediaKit.ANONYMOUS_MEDIA) && (config.getMediaKind() != MediaKit.USER_PASSWORD_MEDIA)) {
                        // Certificate media send nonceA encrypted to the peer; for anonymous and
                        // password media the key data stays zero until appendKx2Signature splices
                        // the encrypted secret block over it.
                        encKeyBuf = peerCert.padEncrypt(nonceA, nonceA.length);
                    }
                    // The key data length is the peer key size for every media kind.
                    keyLen = peerCert.getKeySize();
                    if ((config.getMediaKind() != MediaKit.ANONYMOUS_MEDIA) && (config.getMediaKind() != MediaKit.USER_PASSWORD_MEDIA)) {
                        if (storeFP)
                            zLen = ANON_LEN;
                        else
                            zLen = localCert.getKeySize();
                    } else {
                        // randomB goes into the secret block and later into the KX3 DesCipher key
                        // input.
                        randomB = new byte[BLOCK_LEN];
                        RANDOM.nextBytes(randomB);

                        zBuf[0] = 0;
                        zLen = 1;
                    }
                    // One zero acknowledgement byte on this path.
                    acLen = 1;
                    ackBuf[0] = 0;
                }
                // Build the message here
                kx2Reply = buildKx2Message();
                // Copies KX1 from the rewound reader into payload, where the signature and KX3
                // checks read it.
                payload = new byte[messageLength];

                try {
                    inputReader.read(payload, 0, messageLength);
                } catch (IOException e) {
                    throw new GatewayException("KX2Message: IOException " + e.toString(), 6);
                }
                // Skipped only for anonymous or password media with storeFP set.
                if (!storeFP || ((config.getMediaKind() != MediaKit.ANONYMOUS_MEDIA) && (config.getMediaKind() != MediaKit.USER_PASSWORD_MEDIA))) {
                    appendKx2Signature(kx2Reply);
                }
            }
        } catch (GatewayException e3) {
            throw e3;
        }
        // Set again after the signature step, matching buildKx2Message.
        messageKind = MSG_KX2;
        return kx2Reply;
    }

    public CpkCertificate getPeerCert() {
        return peerCert;
    }

    // Retrieve the capability
    public ServerCapabilities getPeerCaps() {
        return peerCaps;
    }

    public CpkCertificate getSignerCert() {
        return signerCert;
    }

}
