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

public class KeyExchange {
    public static final byte VERSION_MAJOR = (byte) 2; // main protocol version
    public static final byte MSG_KIND_CONNECT = (byte) 2;
    public static final byte MSG_KX1 = (byte) 0x04; // key-exchange phase 1
    public static final byte MSG_KX2 = (byte) 3; // key-exchange phase 2
    public static final byte MSG_KX_DONE = (byte) 5;
    public static final byte MSG_ERROR = (byte) 0x0A;
    public static final byte MSG_ERROR_EXT = (byte) 11;
    public static final byte MSG_KX0 = (byte) 12;
    public static final byte MSG_CONNECT_OK = (byte) 0x0D;
    public static final byte VERSION_PROTO = (byte) 0x02; // supported protocol version
    public static final byte VERSION_MINOR_MIN = (byte) 0x02;

    public static final int BLOCK_LEN = 16;
    public static final int KEY_LEN = 16;
    public static final int IV_LEN = 16;
    public static final int DIGEST_LEN = 20;
    public static final short DH_LEN = 128;
    public static final short TYPE_SHORT_4 = 4;
    public static final short TYPE_SHORT_5 = 5;
    public static final int SALT_LEN = 16;
    public static final short SLOT_COUNT = 24;
    public static final short MAX_BUF = 3000;
    /** Greeting written into the KX0 message. */
    public static String GREETING = new String("hello to PrivateWire");
    /** First Diffie-Hellman parameter (128 bytes). */
    byte[] paramA = {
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

    /** Second Diffie-Hellman parameter (128 bytes). */
    byte[] paramB = {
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
    protected static final int CHUNK_LEN = 256;
    protected static final byte[] KEY_LABEL_A = new byte[]{'a', 'b', 'c', 'd', '1', '2', '3', '4', 'a', 'b', 'c', 'd', '1',
            '2', '3', '4'};
    protected static final byte[] PAD_BLOCK = new byte[]{'a', 'b', 'c', 'd', 'a', 'b',
            'c', 'd', 'a', 'b', 'c', 'd', 'a', 'b', 'c', 'd'};
    protected static final byte[] TRAILER_A = new byte[]{'a', 'b', 'c', 'd', 'e', 'f',
            'g', 'h', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h'};
    protected static final byte[] LABEL_B = new byte[]{'q', 'r', 's', 't', 'u', 'v',
            'w', 'x', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x'};
    protected static final byte[] FOOTER_A = new byte[]{'S', 'A', 'L', 'T', '_', 'P',
            'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', '_', '1'};
    protected static final byte[] FOOTER_B = new byte[]{'q', 'm', 'w', 'n', 'e', 'b',
            'r', 'v', 't', 'g', 'y', 'c', 'u', 'c', 'i', 'x'};
    protected static final byte[] LABEL_C = new byte[]{'S', 'A', 'L', 'T', '_', 'P',
            'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', '_', '2'};
    protected static final byte[] LABEL_D = new byte[]{'p', 'g', 'k', 'f', 'i', 'd',
            'u', 'r', 'j', 'h', 's', 'g', 'c', 'b', 's', 'g'};
    protected static final byte[] KX0_TRAILER = new byte[]{'l', 'm', 'n', 'o', 'p', 'q',
            'r', 's', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's'};
    protected static final byte[] LABEL_E = new byte[]{'a', 'b', 'c', 'd', 'i', 'j', 'k',
            'l', 'a', 'b', 'c', 'd', 'i', 'j', 'k', 'l'};
    protected static final byte[] LABEL_F = new byte[]{'a', 'b', 'c', 'd', 'n', 'm',
            'o', 'p', 'a', 'b', 'c', 'd', 'n', 'm', 'o', 'p'};
    protected static final byte[] KEY_MATERIAL = new byte[]{'S', 'A', 'L', 'T', '_', 'P',
            'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', '_', '3'};
    protected static final byte[] IV_SOURCE = new byte[]{'z', 'x', 'c', 'v', 'b', 'n',
            'm', 'a'};
    protected static final int SMALL_BUF = 2000;
    protected static final int BUF_LEN = 3000;
    protected static final int COUNT_TWO = 2;
    protected static final int COUNT_FOUR = 4;
    protected static final short ANON_LEN = 40;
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
    protected boolean useRsaKx = false;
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
        this.config = config;
    }

    protected byte[] spliceBytes(byte[] split, int index, byte[] sign) {
        int i, j;
        for (i = 0, j = index; i < sign.length; i++, j++)
            split[j] = sign[i];
        return split;
    }

    protected void appendSignatureKx2(ByteArrayOutputStream ks) throws GatewayException {
        try {
            byte[] kx1RequestStream = ks.toByteArray();
            int nKx1RequestStream = kx1RequestStream.length;
            Digest dig = new Md5Digest();
            byte[] IsignStream = new byte[BUF_LEN];
            byte[] dig1 = new byte[DIGEST_LEN];

            if ((config.getMediaKind() != 10) && (config.getMediaKind() != 12)) {
                // Hash KX0, KX1 and KX2 with cleared address blocks and without the signature field
                System.arraycopy(header, 0, IsignStream, 0, header.length);
                System.arraycopy(payload, 0, IsignStream, header.length, messageLength);
                ByteUtils.clearBytes(IsignStream, header.length + startPos, endPos - startPos + 1);
                System.arraycopy(kx1RequestStream, 0, IsignStream, header.length + messageLength,
                        markerPos);
                ByteUtils.clearBytes(IsignStream, header.length + messageLength + startPos,
                        endPos - startPos + 1);
                System.arraycopy(kx1RequestStream, markerPos + zLen, IsignStream,
                        header.length + messageLength + markerPos,
                        nKx1RequestStream - (markerPos + zLen));
                System.arraycopy(TRAILER_A, 0, IsignStream,
                        header.length + messageLength + nKx1RequestStream - zLen, TRAILER_A.length);
                dig.update(IsignStream, 0,
                        header.length + messageLength + nKx1RequestStream - zLen + TRAILER_A.length);
                dig1 = dig.doFinal();
                byte[] digPadded = new byte[DIGEST_LEN];
                System.arraycopy(dig1, 0, digPadded, 0, dig1.length);
                byte[] signedDigest = config.signData(digPadded, 0, digPadded.length);
                byte[] outStreamb = spliceBytes(outBuffer.toByteArray(), markerPos, signedDigest);
                outBuffer.reset();
                outStream.write(outStreamb);
            } else {
                int nPadCert1 = nonceA.length + randomB.length + DIGEST_LEN;

                if (config.getMediaKind() == 12)
                    nPadCert1 = nPadCert1 + 32 + 16;

                byte[] certeB = new byte[nPadCert1];
                // Hash KX1 and KX2 with cleared address block and without the key field
                System.arraycopy(payload, 0, IsignStream, 0, messageLength);
                System.arraycopy(kx1RequestStream, 0, IsignStream, messageLength,
                        markerPos + zLen + COUNT_TWO);
                // clear Kx1FP
                ByteUtils.clearBytes(IsignStream, startPos, endPos - startPos + 1);
                System.arraycopy(kx1RequestStream, markerPos + zLen + COUNT_TWO + keyLen,
                        IsignStream, messageLength + markerPos + zLen + COUNT_TWO,
                        nKx1RequestStream - markerPos - zLen - COUNT_TWO - keyLen);
                System.arraycopy(TRAILER_A, 0, IsignStream, messageLength + nKx1RequestStream - keyLen,
                        TRAILER_A.length);
                dig.update(IsignStream, 0,
                        messageLength + nKx1RequestStream - keyLen + TRAILER_A.length);
                dig1 = dig.doFinal();

                System.arraycopy(nonceA, 0, certeB, 0, nonceA.length);
                System.arraycopy(randomB, 0, certeB, nonceA.length, randomB.length);
                System.arraycopy(dig1, 0, certeB, nonceA.length + randomB.length, dig1.length);
                if (config.getMediaKind() == 12) {
                    // Add secondary name and password
                    byte[] a_password = config.getPassword().getBytes();
                    byte[] b_secondaryName = config.getSecondaryName().getBytes();

                    System.arraycopy(b_secondaryName, 0, certeB,
                            nonceA.length + randomB.length + DIGEST_LEN, b_secondaryName.length);
                    System.arraycopy(a_password, 0, certeB,
                            nonceA.length + randomB.length + DIGEST_LEN + 32, a_password.length);
                }

                byte[] signedDigest = peerCert.padEncrypt(certeB, nPadCert1);

                int ii = signedDigest.length;
                byte[] outbuf = outBuffer.toByteArray();
                byte[] outbufReplace = spliceBytes(outbuf, markerPos + zLen + COUNT_TWO, signedDigest);
                outBuffer.reset();
                outStream.write(outbufReplace);
            }
        } catch (IOException e1) {
            throw new GatewayException("AddKx2Sig: failed" + e1.toString(), 6);

        } catch (GatewayException e2) {
            throw new GatewayException("AddKx2Sig: failed" + e2.toString(), e2.getErrorCode());
        }
    }

    /**
     * Writes a digest over the received KX1 data and the KX2 message into the
     * KX2 message at the marker position.
     *
     * @param kx1RequestStream the KX2 message
     * @param aReplace         data hashed in place of the marker field
     * @throws GatewayException
     */
    protected void appendSignatureKx1(ByteArrayOutputStream kx1RequestStream, byte[] aReplace)
            throws GatewayException {
        try {
            byte[] kx1RequestStreamb = kx1RequestStream.toByteArray();

            int inputStreamAvailable = inputReader.available();

            int nKx1RequestStream = kx1RequestStreamb.length;

            byte[] inputstreamb = new byte[inputStreamAvailable];

            Digest dig = new Md5Digest();
            byte[] IsignStream = new byte[BUF_LEN];

            byte[] dig1 = new byte[DIGEST_LEN];

            inputReader.read(inputstreamb, 0, inputStreamAvailable);
            System.arraycopy(inputstreamb, 0, IsignStream, 0, inputStreamAvailable);
            // clear Kx1FP
            ByteUtils.clearBytes(IsignStream, startPos, endPos - startPos + 1);

            System.arraycopy(kx1RequestStreamb, 0, IsignStream, inputStreamAvailable, markerPos);
            System.arraycopy(kx1RequestStreamb, markerPos + DIGEST_LEN, IsignStream,
                    inputStreamAvailable + markerPos, nKx1RequestStream - markerPos - DIGEST_LEN);
            System.arraycopy(aReplace, 0, IsignStream,
                    inputStreamAvailable + nKx1RequestStream - DIGEST_LEN, aReplace.length);
            System.arraycopy(LABEL_B, 0, IsignStream, inputStreamAvailable + nKx1RequestStream
                    + aReplace.length - DIGEST_LEN, LABEL_B.length);
            dig.update(IsignStream, 0, inputStreamAvailable + nKx1RequestStream + aReplace.length
                    - DIGEST_LEN + LABEL_B.length);
            dig1 = dig.doFinal();
            byte[] outStreamb = spliceBytes(kx1RequestStreamb, markerPos, dig1);
            outBuffer.reset();
            outStream.write(outStreamb);
        } catch (IOException e1) {
            throw new GatewayException("AddKx2Sig: failed" + e1.toString(), 6);
        }
    }

    public void handleConnectOk(Session pCrypto, byte[] buffer, int bufferLength)
            throws GatewayException {
        try {
            SeekableInputStream baInputStream = new SeekableInputStream(buffer, 0, bufferLength);
            DataInputStream inputStream = new DataReader(baInputStream);
            if (messageKind == MSG_KX2) {
                // Size of message
                short sizeI = inputStream.readShort();
                // major.minor
                majorVersion = inputStream.readByte();
                if (majorVersion != VERSION_PROTO) {
                    throw new GatewayException("AnalyzeConnectOKMessage: incompatible protocol", 12);
                }
                minorVersion = inputStream.readByte();
                // The type of message: connect OK
                messageType = inputStream.readByte();

                if (messageType == MSG_CONNECT_OK) {
                    InetAddress ina = SocketConnection.readAddress(inputStream);
                    short peerPort1 = inputStream.readShort();
                    InetAddress ina1 = SocketConnection.readAddress(inputStream);
                    short localPort1 = inputStream.readShort();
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
            throw new GatewayException("AnalyzeConnectOKMessage: problem while receiving end connect", 8);
        }

    }

    public void analyzeKx1Message(Session pCrypto, byte[] buffer, int bufferLength)
            throws GatewayException {
        try {
            if (messageKind != MSG_KX0) {
                throw new GatewayException(
                        "AnalyzeKX1Message: This Message kind is not supported yet " + messageKind,
                        10);
            }

            rawInput = new SeekableInputStream(buffer, 0, bufferLength);
            inputReader = new DataReader(rawInput);
            peerDhKey = new byte[DH_LEN];
            messageLength = bufferLength;
            handleKx1Message(pCrypto);
            messageKind = MSG_KX1;
            if (messageType == MSG_KX1) {
                // Check protocol versions
                checkProtocolVersion();
                // Check Certcode and type
                byte certcode = peerCert.getSizeCategory();
                peerCaps.checkKeyCode(certcode);
                // verify MAC
                if (mode == 0) {
                    byte[] verbuf = computeFinishedHash(pCrypto);
                    if (!ByteUtils.regionEquals(verbuf, 0, macData, 0, verbuf.length))
                        throw new GatewayException("AnalyzeKX1Message: the message verify FP was failed", 6);
                }
                if (pCrypto.getKxKind() != 0)
                    CpkCertificate.checkPair(peerCert, signerCert);
                inputReader.reset();
            } else {
                throw new GatewayException("CKXMessageData: This Message kind is not supported yet "
                        + messageKind, 10);
            }

        } catch (GatewayException e1) {
            throw e1;
        } catch (IOException e) {
            throw new GatewayException(e.toString(), 6);
        }

    }

    public void analyzeKx2Message(Session pCrypto, byte[] buffer, int bufferLength)
            throws GatewayException {
        try {
            if (messageKind == MSG_KX2) {
                if (useRsaKx) {
                    kxInput = new SeekableInputStream(buffer, 0, bufferLength);
                    kxReader = new DataReader(kxInput);
                    short nSecretLen = kxReader.readShort();
                    int posRSAEnc = 0;
                    int inputStreamLen = 0;
                    byte[] applNameB = new byte[KEY_LEN];
                    ByteArrayOutputStream abb = new ByteArrayOutputStream(BUF_LEN);
                    DataOutputStream ab = new CountingDataOutputStream(abb);
                    byte[] abB = outBuffer.toByteArray();
                    int nRSAEncManifest;

                    if ((config.getMediaKind() != 10) && (config.getMediaKind() != 12))
                        nRSAEncManifest = localCert.getKeySize();
                    else
                        nRSAEncManifest = 128;

                    if (nRSAEncManifest > bufferLength) {
                        handleErrorMessage(false, kxReader);
                        throw new GatewayException(errorText, 26);
                    }
                    ab.write(abB, 0, abB.length);
                    // clear Kx1FP
                    ByteUtils.clearBytes(payload, startPos, endPos - startPos + 1);
                    ab.write(payload, 0, messageLength);
                    byte[] frameB;
                    if ((config.getMediaKind() != 10) && (config.getMediaKind() != 12))
                        frameB = new byte[localCert.keySize];
                    else
                        frameB = new byte[128];
                    ab.writeShort(nSecretLen);
                    ab.write(buffer, frameB.length + 2, bufferLength - frameB.length - 2);
                    ab.write(LABEL_F, 0, LABEL_F.length);
                    System.arraycopy(buffer, 2, frameB, 0, frameB.length);

                    if (!signerCert.verifySignature(abb.toByteArray(), frameB))
                        throw new GatewayException("Authenticate GW failed", 27);

                    int key = 1;
                } else {
                    Digest dig = new Md5Digest();
                    kxInput = new SeekableInputStream(buffer, 0, bufferLength);
                    kxReader = new DataReader(kxInput);
                    short nSecretLen = kxReader.readShort();
                    int posRSAEnc = 0;
                    int inputStreamLen = 0;
                    int nRSAEncManifest;
                    byte[] secretB1;
                    // offset of the peer nonce inside secretB1
                    int secretOffset;

                    if ((config.getMediaKind() != 10) && (config.getMediaKind() != 12)) {
                        byte[] key_b = new byte[KEY_LEN];
                        ByteArrayOutputStream abb = new ByteArrayOutputStream(BUF_LEN);
                        DataOutputStream ab = new CountingDataOutputStream(abb);
                        byte[] abB = outBuffer.toByteArray();
                        nRSAEncManifest = localCert.getKeySize();
                        if (nRSAEncManifest > bufferLength) {
                            handleErrorMessage(false, kxReader);
                            throw new GatewayException(errorText, 26);
                        }

                        secretB1 = config.rsaDecrypt(buffer, 2, nonceA.length + DIGEST_LEN
                                + key_b.length);
                        System.arraycopy(secretB1, nonceA.length + DIGEST_LEN + 1, key_b, 0, key_b.length);
                        ab.write(abB, 0, abB.length);
                        ab.writeShort(nSecretLen);
                        ab.write(buffer, localCert.keySize + 2, bufferLength - localCert.keySize - 2);
                        ab.write(nonceA, 0, nonceA.length);
                        ab.write(key_b, 0, key_b.length);
                        ab.write(LABEL_E, 0, LABEL_E.length);

                        dig.update(abb.toByteArray());
                        byte[] key_b5 = dig.doFinal();
                        if (!ByteUtils.regionEquals(key_b5, 0, secretB1, nonceA.length + 1,
                                key_b5.length))
                            throw new GatewayException("Authenticate GW failed", 27);
                        secretOffset = 1;
                    } else {
                        ByteArrayOutputStream abb = new ByteArrayOutputStream(BUF_LEN);
                        CountingDataOutputStream ab = new CountingDataOutputStream(abb);
                        byte[] shaKeyC = new byte[100];
                        byte[] digC = new byte[DIGEST_LEN];
                        int posKey = 0;
                        // length of the encrypted part after the length field
                        int nEncLen = nonceA.length + DIGEST_LEN + COUNT_FOUR;
                        nRSAEncManifest = nEncLen + 16;
                        if (bufferLength < nRSAEncManifest) {
                            handleErrorMessage(false, kxReader);
                            throw new GatewayException(errorText, 26);
                        }

                        ab.write(randomB, 0, randomB.length);
                        ab.writeShort(nSecretLen);
                        ab.write(buffer, nEncLen + 2, bufferLength - (nEncLen + 2));
                        ab.write(FOOTER_A);

                        dig.update(abb.toByteArray(), 0, randomB.length + 2
                                + bufferLength - (nEncLen + 2) + FOOTER_A.length);
                        byte[] key_b3 = dig.doFinal();
                        byte[] key_b2 = new byte[8];
                        DesCipher desKey = new DesCipher(key_b3);
                        BufferedCipher encryptCipher = new PaddedBlockCipher(desKey, key_b2, false);
                        secretB1 = new byte[200];

                        ByteUtils.clearBytes(secretB1, nonceA.length + DIGEST_LEN, COUNT_FOUR);

                        encryptCipher.processBytes(buffer, 2, secretB1, 0, nEncLen);

                        System.arraycopy(secretB1, 0, shaKeyC, 0, nonceA.length);
                        System.arraycopy(FOOTER_B, 0, shaKeyC, nonceA.length, FOOTER_B.length);
                        byte[] digD = new byte[DIGEST_LEN];
                        dig.update(shaKeyC, 0, nonceA.length + FOOTER_A.length);
                        byte[] AccKeyStreamb = dig.doFinal();
                        if (!ByteUtils.regionEquals(AccKeyStreamb, 0, secretB1, nonceA.length,
                                AccKeyStreamb.length))
                            throw new GatewayException("Authenticate GW failed", 27);
                        secretOffset = 0;
                    }
                    // Derive the session key from both nonces
                    byte[] key_backRecovery2 = new byte[2 * nonceA.length + 50];
                    byte[] key_backRecovery_b3 = new byte[DIGEST_LEN];
                    System.arraycopy(nonceA, 0, key_backRecovery2, 0, nonceA.length);
                    System.arraycopy(secretB1, secretOffset, key_backRecovery2, nonceA.length,
                            nonceA.length);
                    System.arraycopy(LABEL_C, 0, key_backRecovery2, nonceA.length * 2, LABEL_C.length);
                    pCrypto.setSessionKey(key_backRecovery2, 0, nonceA.length * 2 + LABEL_C.length);
                    cipherState = pCrypto.getSessionKey().openChannel(KEY_LABEL_A, negotiatedCaps);
                    kxReader.skipBytes(nRSAEncManifest);
                    kxReader.readString();
                    kxReader.readString();
                    kxReader.readShort();
                    if (kxInput.getPosition() + 1 < bufferLength)
                        pCrypto.setPeerId(kxReader.readShort());
                    else
                        pCrypto.setPeerId((short) -1);
                }
                messageKind = MSG_KX_DONE;
            } else {
                throw new GatewayException("CKXMessageData: This Message kind is not supported yet "
                        + messageKind, 10);
            }
        } catch (IOException e) {
            throw new GatewayException(e.toString(), 27);
        } catch (GatewayException e2) {
            throw e2;
        }
    }

    public ByteArrayOutputStream buildKx0Message(Session pCrypto) throws GatewayException {
        SecureSession cs = pCrypto.getSessionKey();
        short[] toIds = new short[SLOT_COUNT];
        int operation = pCrypto.getKxKind();
        int PlengthPos = 0, passwPos1 = 0;
        byte[] MKeyFP = new byte[CHUNK_LEN];
        try {
            ByteArrayOutputStream genericByteStream = new ByteArrayOutputStream(CHUNK_LEN);
            CountingDataOutputStream messageWriter = new CountingDataOutputStream(genericByteStream);
            messageWriter.write(VERSION_PROTO);
            messageWriter.write(VERSION_MINOR_MIN);
            messageWriter.write(MSG_KX0);

            messageWriter.write(GREETING.getBytes());

            int toDestEnd = 0, toDestStart = 0;
            clientNonce = new byte[BLOCK_LEN];
            RANDOM.nextBytes(clientNonce);
            if (operation == 0) {
                messageWriter.writeShort(TYPE_SHORT_5);
                // The key is excluded from the fingerprint below
                toDestStart = messageWriter.getWrittenCount() + COUNT_TWO;
                byte[] secretB = cs.getKeyCopy().toByteArray();
                messageWriter.write(secretB);
                toDestEnd = messageWriter.getWrittenCount() + COUNT_TWO;
                toIds[0] = pCrypto.getPeerId();
            } else {
                messageWriter.writeShort(TYPE_SHORT_4);
                toDestStart = messageWriter.getWrittenCount() + COUNT_TWO;
                toDestEnd = messageWriter.getWrittenCount() + COUNT_TWO;
            }
            for (int i = 0; i < SLOT_COUNT; i++) {
                messageWriter.writeShort(toIds[i]);
            }

            messageWriter.write(clientNonce);
            short plength = (short) (messageWriter.size() + COUNT_TWO);

            ByteArrayOutputStream kx0Request = new ByteArrayOutputStream(CHUNK_LEN);
            CountingDataOutputStream kx0Writer = new CountingDataOutputStream(kx0Request);
            kx0Writer.writeShort(plength);
            kx0Writer.write(genericByteStream.toByteArray());
            header = kx0Request.toByteArray();
            // The fingerprint
            if (operation == 0) {
                Digest mdMKeyI = new Md5Digest();
                int rrLen = 0;
                byte[] keyBuf = pCrypto.getSessionKey().getKeyStream().toByteArray();
                byte[] keyE = keyBuf;
                System.arraycopy(keyE, 0, MKeyFP, 0, keyE.length);
                rrLen += keyE.length;
                System.arraycopy(header, 0, MKeyFP, rrLen, toDestStart);
                rrLen += toDestStart;
                System.arraycopy(header, toDestEnd, MKeyFP, rrLen, header.length - toDestEnd);
                rrLen += header.length - toDestEnd;
                System.arraycopy(KX0_TRAILER, 0, MKeyFP, rrLen, KX0_TRAILER.length);
                rrLen += KX0_TRAILER.length;
                mdMKeyI.update(MKeyFP, 0, rrLen);
                byte[] mKeyMACc = mdMKeyI.doFinal();
                // The fingerprint replaces the start of the key
                System.arraycopy(mKeyMACc, 0, header, toDestStart, mKeyMACc.length);

                kx0Request.reset();
                kx0Writer.resetWrittenCount();
                kx0Writer.write(header);
            }
            messageKind = MSG_KX0;
            return kx0Request;
        } catch (IOException e) {
            throw new GatewayException("KX0Message: IOException " + e.toString(), 6);
        } catch (GatewayException e2) {
            throw new GatewayException("KX0Message: " + e2.toString(), e2.getErrorCode());
        }
    }

    protected ByteArrayOutputStream buildKx2Message() throws GatewayException {
        ByteArrayOutputStream byteOutputBufferOut = new ByteArrayOutputStream(SMALL_BUF);
        CountingDataOutputStream baStream = new CountingDataOutputStream(byteOutputBufferOut);

        try {
            baStream.writeShort(0);
            baStream.write(VERSION_PROTO);
            baStream.write(VERSION_MINOR_MIN);
            baStream.write(MSG_KX2);
            baStream.writeInt(0);
            baStream.writeShort(0);
            baStream.writeInt(0);
            baStream.writeShort(localPort);
            if (mode == 1)
                baStream.write(0);
            else
                baStream.write(1);

            if (mode != 0) {
                localCert.writeTo(baStream);
                baStream.writeShort(zLen);
                markerPos = baStream.getWrittenCount();
                baStream.write(zBuf, 0, zLen);
                baStream.writeShort(keyLen);
                baStream.write(encKeyBuf, 0, keyLen);
                ServerCapabilities.writeCapabilities(baStream);
                baStream.writeShort(acLen);
                baStream.write(ackBuf, 0, acLen);
            } else {
                // Placeholder for the digest written later
                markerPos = baStream.getWrittenCount();
                baStream.writePadding(DIGEST_LEN);
                if (localNonce != null)
                    baStream.write(localNonce, 0, localNonce.length);
            }

            short plength = (short) baStream.size();

            ByteArrayOutputStream bStream = new ByteArrayOutputStream(SMALL_BUF);
            CountingDataOutputStream baStream2 = new CountingDataOutputStream(bStream);
            baStream2.writeShort(plength);
            baStream2.write(byteOutputBufferOut.toByteArray(), 2, plength - 2);

            outBuffer = bStream;
            outStream = baStream2;
            messageKind = 3;
            return bStream;
        } catch (IOException e) {
            throw new GatewayException("BuildKX2: Internal error " + e.toString(), 6);
        }
    }

    protected void checkProtocolVersion() throws GatewayException {
        if (majorVersion < VERSION_PROTO)
            throw new GatewayException("CheckProtVersion: major problem ", 12);
        if (majorVersion == VERSION_PROTO & minorVersion < VERSION_MINOR_MIN)
            throw new GatewayException("CheckProtVersion: minor problem ", 12);
    }

    private void initCipher(Session pCrypto) throws GatewayException {
        byte[] sharedSecretB1 = new byte[DH_LEN];
        sharedSecret = new byte[DH_LEN];
        RANDOM.nextBytes(sharedSecretB1);
        DhParameters dhParams = new DhParameters(paramA, paramB);
        DhAgreementBase produceKeySharedPass = new DhAgreement(dhParams, sharedSecretB1);
        keyLen = DH_LEN;
        produceKeySharedPass.writePublic(encKeyBuf, 0, keyLen);
        // Session Encryption
        produceKeySharedPass.writeSecret(peerDhKey, sharedSecret, 0, sharedSecret.length);
        pCrypto.setSessionKey(sharedSecret, 0, sharedSecret.length);
        cipherState = pCrypto.getSessionKey().openChannel(KEY_LABEL_A, negotiatedCaps);
    }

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
    public byte[] computeFinishedHash(Session pCrypto) throws IOException {
        Digest md = new Md5Digest();
        byte[] secretB2 = new byte[MAX_BUF];
        pCrypto.getSessionKey().copyKeyInto(secretB2);
        inputReader.reset();
        inputReader.read(secretB2, BLOCK_LEN, markerPos);
        // skip macData
        inputReader.skipBytes(DIGEST_LEN);
        inputReader.read(secretB2, BLOCK_LEN + markerPos, messageLength - (DIGEST_LEN + markerPos));
        // clear Kx1FP
        ByteUtils.clearBytes(secretB2, BLOCK_LEN + startPos, endPos - startPos + 1);
        // padding
        System.arraycopy(PAD_BLOCK, 0, secretB2, BLOCK_LEN + messageLength - DIGEST_LEN,
                PAD_BLOCK.length);
        md.update(secretB2, 0, BLOCK_LEN + messageLength - DIGEST_LEN + PAD_BLOCK.length);
        byte[] digB = md.doFinal();
        return (digB);
    }

    protected void handleErrorMessage(boolean sizeFlag, DataReader inputreaderM)
            throws GatewayException {
        try {
            if (inputreaderM.available() < COUNT_TWO)
                throw new GatewayException("HandleErrorMessage: Kx1 message to short", 9);
            // message length
            if (sizeFlag) {
                short messageSize = inputreaderM.readShort();
                if (messageSize != inputreaderM.available())
                    throw new GatewayException("HandleErrorMessage: incompatible size", 11);
            }
            // major.minor
            majorVersion = inputreaderM.readByte();
            if (majorVersion != VERSION_PROTO) {
                throw new GatewayException("HandleErrorMessage: incompatible protocol", 12);
            }
            minorVersion = inputreaderM.readByte();
            // The type of message
            messageType = inputreaderM.readByte();

            if (messageType == MSG_ERROR) {
                // Peer address
                InetAddress peerAddr1 = SocketConnection.readAddress(inputreaderM);
                short peerPort1 = inputreaderM.readShort();
                // Local address
                InetAddress localAddr1 = SocketConnection.readAddress(inputreaderM);
                short localPort1 = inputreaderM.readShort();
                errorText = inputreaderM.readString();
            }
        } catch (IOException e) {
            throw new GatewayException("HandleErrorMessage: while reading message " + e.toString(), 6);
        }
    }

    protected void handleKx1Message(Session pCrypto) throws GatewayException {
        try {
            if (messageLength < COUNT_TWO)
                throw new GatewayException("HandleKx1Message: Kx1 message to short", 9);

            // message length
            short messageSize = inputReader.readShort();
            if (messageSize != messageLength)
                throw new GatewayException("HandleKx1Message: incompatible size", 11);
            // major.minor
            majorVersion = inputReader.readByte();
            if (majorVersion != 2) {
                throw new GatewayException("HandleKx1Message: incompatible protocol", 12);
            }
            minorVersion = inputReader.readByte();
            // The type of message
            messageType = inputReader.readByte();

            startPos = rawInput.getPosition();
            // Peer address
            peerAddress = SocketConnection.readAddress(inputReader);
            peerPort = inputReader.readShort();
            // Local address
            localAddress = SocketConnection.readAddress(inputReader);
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
                    pCrypto.setTokenMode(1);
                }
                peerCaps = new ServerCapabilities(inputReader);
                if (mode == 0) {
                    kxFlag = inputReader.readByte();
                }
                dhLen = inputReader.readShort();
                if ((dhLen < 0) | (dhLen > DH_LEN))
                    throw new GatewayException("HandleKx1Message: DH length error ", 6);
                inputReader.readFully(peerDhKey, 0, dhLen);
                signerCert = new CpkCertificate(inputReader);
                if (mode == 0) {
                    pCrypto.setPeerId(inputReader.readShort());
                }
            } else if (messageType == MSG_ERROR) {
                errorText = inputReader.readString();
            }
        } catch (IOException e) {
            throw new GatewayException("HandleKx1Message: while reading message " + e.toString(), 6);
        }

    }

    public byte getMajorVersion() {
        return majorVersion;
    }

    public byte getMinorVersion() {
        return minorVersion;
    }

    public ByteArrayOutputStream buildKx2Response(Session pCrypto) throws GatewayException {
        ByteArrayOutputStream kx2Reply = null;
        boolean storeFP = false;
        try {
            // Check id of message
            if (messageKind != MSG_KX1) {
                throw new GatewayException(
                        "CKXMessageData: This Message kind is not supported yet " + messageKind,
                        10);
            }
            negotiatedCaps = peerCaps.filterCapabilities();

            if (pCrypto.getKxKind() == 0) {
                byte[] skB = null;
                localNonce = new byte[BLOCK_LEN];

                RANDOM.nextBytes(localNonce);
                // Build the message here
                kx2Reply = buildKx2Message();
                cipherState = pCrypto.getSessionKey().openChannelWithPadding(KEY_LABEL_A, localNonce,
                        nonce, negotiatedCaps);

                appendSignatureKx1(kx2Reply, cipherState.serializeConfig());

            } else {
                zBuf = new byte[FULL_LEN];
                encKeyBuf = new byte[FULL_LEN];
                ackBuf = new byte[BLOCK_LEN];

                if ((config.getMediaKind() == 10)
                        || (config.getMediaKind() == 12)) {
                    if (pCrypto.getKxType() == 1)
                        storeFP = true;
                } else {
                    if (config.getKeyType() == 1)
                        storeFP = true;
                }
                if (config.getMediaKind() == 10)
                    localCert = CpkCertificate.createAnonymous(storeFP);
                else if (config.getMediaKind() == 12)
                    localCert = CpkCertificate.createAnonymousPassword(storeFP);
                else
                    localCert = CpkCertificate.readFrom(config);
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
                        | !storeFP & (config.getMediaKind() == 10 || config.getMediaKind() == 12)))
                    throw new GatewayException("PerformKX2: only DH KX negotiated - "
                            + "no RSA support on one side", 14);

                if (negotiatedCaps.supportsRsaKx() && storeFP) {
                    useRsaKx = true;
                } else {
                    useRsaKx = false;
                }
                if (useRsaKx) {
                    CpkCertificate certC = CpkCertificate.createDefaultFor((int) signerCert.getCertType());
                    signerCert.verifyDsaSignedBy(certC);
                    // Create a secret key
                    initCipher(pCrypto);

                    if ((config.getMediaKind() != 10) && (config.getMediaKind() != 12)) {
                        if (storeFP)
                            zLen = ANON_LEN;
                        else
                            zLen = localCert.getKeySize();
                    } else {
                        zBuf[0] = 0;
                        zLen = 1;
                    }
                    acLen = (short) ackBuf.length;
                    RANDOM.nextBytes(ackBuf);
                    if (config.getMediaKind() == 12) {

                        byte[] aB_password = config.getPassword().getBytes();
                        byte[] aB_secondaryName = config.getSecondaryName().getBytes();
                        // Key for the credentials: hash(hash(shared secret), KEY_MATERIAL)
                        Digest dig5 = new Md5Digest();
                        dig5.update(sharedSecret, 0, sharedSecret.length);
                        byte[] digKey = dig5.doFinal();
                        Digest dig2 = new Md5Digest();
                        dig2.update(digKey, 0, digKey.length);
                        dig2.update(KEY_MATERIAL, 0, KEY_MATERIAL.length);
                        byte[] aBBackup = dig2.doFinal();
                        zLen = 48;
                        zBuf = new byte[zLen];
                        byte[] cliPad = new byte[zLen];
                        RANDOM.nextBytes(cliPad);
                        System.arraycopy(aB_secondaryName, 0, cliPad, 0, Math.min(aB_secondaryName.length, 32));
                        if (aB_secondaryName.length < 32) cliPad[aB_secondaryName.length] = 0;
                        System.arraycopy(aB_password, 0, cliPad, 32, Math.min(aB_password.length, 16));
                        if (aB_password.length < 16) cliPad[32 + aB_password.length] = 0;
                        // encrypt the client part
                        DesCipher desKey = new DesCipher(aBBackup);
                        PaddedBlockCipher encryptCipher = new PaddedBlockCipher(desKey, IV_SOURCE, true);
                        encryptCipher.processBytes(cliPad, 0, zBuf, 0, zLen);
                    }
                } else {
                    CpkCertificate certC = CpkCertificate.createDefaultFor((int) peerCert.getCertType());
                    peerCert.verifyRsaSignedBy(certC);
                    nonceA = new byte[BLOCK_LEN];
                    RANDOM.nextBytes(nonceA);
                    if ((config.getMediaKind() != 10) && (config.getMediaKind() != 12)) {
                        encKeyBuf = peerCert.padEncrypt(nonceA, nonceA.length);
                    }
                    keyLen = peerCert.getKeySize();
                    if ((config.getMediaKind() != 10) && (config.getMediaKind() != 12)) {
                        if (storeFP)
                            zLen = ANON_LEN;
                        else
                            zLen = localCert.getKeySize();
                    } else {
                        randomB = new byte[BLOCK_LEN];
                        RANDOM.nextBytes(randomB);

                        zBuf[0] = 0;
                        zLen = 1;
                    }
                    acLen = 1;
                    ackBuf[0] = 0;
                }
                // Build the message here
                kx2Reply = buildKx2Message();
                payload = new byte[messageLength];

                try {
                    inputReader.read(payload, 0, messageLength);
                } catch (IOException e) {
                    throw new GatewayException("KX2Message: IOException " + e.toString(), 6);
                }
                if (!storeFP || ((config.getMediaKind() != 10) && (config.getMediaKind() != 12))) {
                    appendSignatureKx2(kx2Reply);
                }
            }
        } catch (GatewayException e3) {
            throw e3;
        }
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
