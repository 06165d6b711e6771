/*
 * Drives one token slot of a provider loaded through the AR_JPKCS11 library. The constructor opens
 * a session on the chosen slot and records the raw RSA mechanism, and later calls use that
 * session. rsaDecrypt and getCertificate search by object class plus the hex-decoded password
 * bytes and use the first match. changePassword opens its own short-lived session. Library
 * failures become GatewayException codes 23, 29, 50 or 51.
 */
package app.gateway;

import app.gateway.GatewayErrors.GatewayException;
import COM.arx.jpkcs11.AR_JPKCS11;
import COM.arx.jpkcs11.AR_JPKCS11Exception;
import COM.arx.jpkcs11.AR_JPKCS11Info;
import COM.arx.jpkcs11.AR_JPKCS11Mechanism;
import COM.arx.jpkcs11.AR_JPKCS11Mechanism_RSA_X_509;
import COM.arx.jpkcs11.AR_JPKCS11Object;
import COM.arx.jpkcs11.AR_JPKCS11ObjectAttribute;
import COM.arx.jpkcs11.AR_JPKCS11Session;
import COM.arx.jpkcs11.AR_JPKCS11Slot;
import COM.arx.jpkcs11.Native.AR_NativePKCS11;

public class Pkcs11Media
{
    private AR_JPKCS11Session session;
    private AR_JPKCS11Object certificateObject;
    private AR_JPKCS11Object privateKeyObject;
    private AR_JPKCS11Object publicKeyObject;
    /**
     * This stays null if the slot lists no mechanism of type 3. If several match, the last one
     * wins.
     */
    private AR_JPKCS11Mechanism_RSA_X_509 rsaMechanism = null;
    private String pin;
    private byte[] pinBytes;
    private AR_JPKCS11Slot[] slots;
    private AR_JPKCS11Slot[] spareSlots;
    private int slotIndex;

    public Pkcs11Media(int index, String password) throws GatewayException
    {
        AR_NativePKCS11 provider;
        AR_JPKCS11Info providerInfo;
        AR_JPKCS11Mechanism[] mechanisms;

        Logger.log(2, "CPKCS11Media - 1");
        slotIndex = index;
        // The password is read as hex text, so its length is halved for the byte array: 32 hex
        // characters give 16 bytes. These bytes are the search value for every object lookup.
        pin = new String(password);
        pinBytes = new byte[pin.length() / 2];
        MediaKit.hexToBytes(pin, pinBytes);

        Logger.log(2, "CPKCS11Media - 2");

        try {
            // Any exception during setup becomes code 23, including a slotIndex outside the slot
            // list.
            provider = (AR_NativePKCS11)AR_JPKCS11.getInstance("Sadaptor",null,0);

            Logger.log(2, "CPKCS11Media - 3");
            providerInfo = provider.getInfo();
            providerInfo.toString();

            AR_JPKCS11.versionToString(providerInfo.getCryptokiVersion());
            AR_JPKCS11.versionToString(providerInfo.getLibraryVersion());

            slots = provider.getSlotList(true);
            slots[slotIndex].getTokenInfo();

            mechanisms = slots[slotIndex].getMechanismList();
            for (int i = 0; i < mechanisms.length; ++i) {
                // raw RSA (X.509) mechanism
                if (mechanisms[i].getType() == 3) {
                    rsaMechanism = (AR_JPKCS11Mechanism_RSA_X_509)mechanisms[i];
                }
            }

            Logger.log(2, "CPKCS11Media - 3");

            // MediaGuard is reset before the session opens. The session then stays open for the
            // life of this object.
            MediaGuard.reset();
            session = slots[slotIndex].openSession(4, null, null);

            Logger.log(2, "CPKCS11Media - 4");

            session.getInfo();

            Logger.log(2, "CPKCS11Media - 5");

        } catch (Exception e) {
            throw new GatewayException("Media is not logged",23);
        }
    }

    public void changePassword(String oldPin, String newPin) throws GatewayException
    {
        try {
            AR_JPKCS11Session tmpSession;
            // A separate session is opened, logged into with the old PIN, given the new PIN and
            // closed, so the main session is not involved. Any failure gives code 29.
            tmpSession = slots[slotIndex].openSession(6, null, null);
            tmpSession.login(1,oldPin);
            tmpSession.setPIN(oldPin,newPin);
            tmpSession.logout();
            tmpSession.close();
        } catch (Exception e) { throw new GatewayException("failed to change password to media",29);}
    }

    public byte[] rsaDecrypt(byte[] dataToDecrypt) throws GatewayException
    {
        // The output is sized by getBlockSize at 128 bytes, and exactly 128 input bytes are
        // decrypted, so dataToDecrypt must hold at least 128 bytes.
        byte[] out = new byte[getBlockSize()];

        try {
            Logger.log(2, "IN PKCS11 - RSADecrypt");

            AR_JPKCS11ObjectAttribute[] pkAttributes = new AR_JPKCS11ObjectAttribute[2];
            pkAttributes[0] = new AR_JPKCS11ObjectAttribute(0,
                                                            AR_JPKCS11Object.AR_JPKCS11_CLASS_PRIVATE_KEY);
            pkAttributes[1] = new AR_JPKCS11ObjectAttribute(258);
            pkAttributes[1].setByteArrayAttributeValue(pinBytes);

            session.findObjectsInit(pkAttributes);

            AR_JPKCS11Object[] objects = session.findObjects(20);

            session.findObjectsFinal();

            // This GatewayException is not an AR_JPKCS11Exception, so it leaves the method with
            // code 50 instead of being turned into 51.
            if (objects == null || objects.length < 1) {
                throw new GatewayException("PKCS11 - Locate object error",50);
            }

            session.decryptInit(rsaMechanism,objects[0]);
            session.decrypt(dataToDecrypt,0,128,out,0);

            // When the last byte is zero, the result is shifted right by one with a zero in front:
            // b0..b126,0 becomes 0,b0..b126. Otherwise out is returned as decrypted.
            if ( (out.length == 128) & (out[127] == 0) ) {
                byte[] shifted = new byte[128];
                System.arraycopy(out,0,shifted,1,127);
                shifted[0] = 0;
                return shifted;
            }

            Logger.log(2, "OUT PKCS11 - RSADecrypt");

        } catch (AR_JPKCS11Exception e) {
            Logger.log(2, "JPKCS11 Exception - RSA Decrypt");
            throw new GatewayException("PKCS11 - General error",51);
        }

        return out;
    }

    public byte[] getCertificate() throws GatewayException
    {
        try {
            Logger.log(2, "IN PKCS11 - GetCertValue");

            AR_JPKCS11ObjectAttribute[] certAttributes = new AR_JPKCS11ObjectAttribute[2];
            certAttributes[0] = new AR_JPKCS11ObjectAttribute(0,
                                                              AR_JPKCS11Object.AR_JPKCS11_CLASS_CERTIFICATE);
            certAttributes[1] = new AR_JPKCS11ObjectAttribute(258);
            certAttributes[1].setByteArrayAttributeValue(pinBytes);

            session.findObjectsInit(certAttributes);
            AR_JPKCS11Object[] objectArray = session.findObjects(20);
            session.findObjectsFinal();

            if (objectArray == null || objectArray.length < 1) {
                Logger.log(2, "Could Not Locate Certificate");
                throw new GatewayException("PKCS11 - Locate object error",50);
            }

            // Only the first of up to 20 matches is read. The value is wrapped again in an
            // attribute to get it as a byte array.
            Object value = objectArray[0].getAttributeValue(17);
            AR_JPKCS11ObjectAttribute certAttribute = new AR_JPKCS11ObjectAttribute(17,value);

            Logger.log(2, "OUT PKCS11 GetCertValue");

            return certAttribute.getByteArrayAttributeValue();
        } catch (AR_JPKCS11Exception e) {
            Logger.log(2, "JPKCS11 Exception - GetCertValue");
            throw new GatewayException("PKCS11 - General error",51);
        }
    }

    public short getBlockSize()
    {
        return 128;
    }

    /**
     * Like logout, this turns any failure into code 23, the same code the constructor uses.
     */
    public void login(String value) throws GatewayException
    {
        try {
            session.login(1,value);
        } catch (Exception e) { throw new GatewayException("Media is not logged",23); }
    }

    public void logout() throws GatewayException
    {
        try {
            session.logout();
        } catch (Exception e) { throw new GatewayException("Media is not logged",23); }
    }
}
