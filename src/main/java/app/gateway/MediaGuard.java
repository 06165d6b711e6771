/*
 * Checks through a PKCS#11 library whether a token is present in a chosen slot, caching the answer
 * in static state shared by all callers. checkToken loads the library and opens a session on first
 * use or when the slot index changes, then reads the slot info and records the answer with the
 * time in seconds. isTokenAbsentCached returns the stored answer until maxAgeSeconds have passed
 * since that time. An absent token or any exception calls reset, so the next check reopens the
 * session.
 */
package app.gateway;

import COM.arx.jpkcs11.AR_JPKCS11;
import COM.arx.jpkcs11.AR_JPKCS11Info;
import COM.arx.jpkcs11.AR_JPKCS11Session;
import COM.arx.jpkcs11.AR_JPKCS11Slot;
import COM.arx.jpkcs11.AR_JPKCS11SlotInfo;
import COM.arx.jpkcs11.Native.AR_NativePKCS11;

import java.util.Date;

public class MediaGuard {

    private static boolean initialized = false;
    private static boolean tokenAbsent = false;
    /**
     * Seconds since the epoch of the last check; 0 after reset, so the next cached call always
     * rechecks.
     */
    private static int lastCheckSeconds = 0;
    private static AR_NativePKCS11 nativeLib;
    private static int slotIndex = 0;
    private static AR_JPKCS11Session session = null;
    private static AR_JPKCS11Slot slot;

    public static boolean isTokenAbsentCached(int maxAgeSeconds, int index) {
        long nowSeconds = new Date().getTime() / 1000;
        // With a last check at 1000 and maxAgeSeconds 30, calls up to second 1030 return the
        // stored answer, and a call at 1031 rechecks.
        if ((long) lastCheckSeconds + maxAgeSeconds < nowSeconds) {
            return checkToken(maxAgeSeconds, index);
        } else {
            return tokenAbsent;
        }
    }

    /**
     * Clears only the setup flag and the time; tokenAbsent keeps its last value.
     */
    public static void reset() {
        initialized = false;
        lastCheckSeconds = 0;
    }

    public static synchronized boolean checkToken(int maxAgeSeconds, int index) {
        try {
            Logger.log(2, "In LocalCheck Media");
            // (re)open the session when first called or when another slot is requested
            if (!initialized || index != slotIndex) {
                Logger.log(2, "Visited First Time");
                nativeLib = (AR_NativePKCS11) AR_JPKCS11.getInstance("Sadaptor", null, 0);
                Logger.log(2, "Sadaptor loaded");
                AR_JPKCS11Info info = nativeLib.getInfo();
                info.toString();
                AR_JPKCS11.versionToString(info.getCryptokiVersion());
                AR_JPKCS11.versionToString(info.getLibraryVersion());
                AR_JPKCS11Slot[] slotList = nativeLib.getSlotList(true);
                slot = slotList[index];
                // The previous session is closed before a new one opens, and a failure to close is
                // logged and ignored.
                if (session != null) {
                    try {
                        session.close();
                    } catch (Exception e) {
                        Logger.log(3, "problem closing session - continue");
                    }
                }
                session = slotList[index].openSession(4, null, null);
                slotIndex = index;
                initialized = true;
            }
            AR_JPKCS11SlotInfo slotInfo = slot.getInfo();
            session.getInfo();
            tokenAbsent = !(slotInfo.tokenPresent());
            lastCheckSeconds = (int) (new Date().getTime() / 1000);
            Logger.log(3, "returned " + tokenAbsent + " for User Logged Out");
            if (tokenAbsent) {
                reset();
            }
            return tokenAbsent;
        } catch (Exception e) {
            Logger.log(2, "error when getting Info");
            reset();
            tokenAbsent = true;
            return tokenAbsent;
        }
    }
}
