/*
 * Finds a supported USB card reader, opens it through Android's UsbManager and passes the opened
 * file descriptor to the native idreader library. Connected tries the HID path first and uses the
 * SDT path only when no HID descriptor is usable. Each path first asks the native side whether its
 * stored descriptor is still valid, and scans the device list only when it is not. The two
 * connection fields hold the opened connections, and each is closed before it is replaced.
 * WebSocketAPI forwards a request string from WebView JavaScript to native code and returns the
 * native reply.
 */
package com.pritanor;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;
import android.webkit.JavascriptInterface;

public class IDReader {
    /**
     * Holds the connection whose descriptor was last passed to SetSdtFD; replaced on each rescan
     * that reaches a permitted SDT-matching device.
     */
    private UsbDeviceConnection SdtConnection = null;
    private UsbDeviceConnection HidConnection = null;

    static {
        // Must run before any native method here is called, so it lives in the static initializer.
        System.loadLibrary("idreader");
    }

    public static native int SetHidFD(int fd);  //设置FD到通信库中。
    public static native int SetSdtFD(int fd);

    public static native int CheckSdtFD();      //检查FD是否有效，无效则返回-1，有效则返回FD；
    public static native int CheckHidFD();      //检查FD是否有效，无效则返回-1，有效则返回FD；

    public static native int ServiceStart(String param);
    public static native int ServiceStop();
    @JavascriptInterface
    public native String WebSocketAPI(String requestText);

    /**
     * Accepts the three HID pairs, all with vendor 0x0102, and the single SDT pair; for example
     * vendor 0x0102 with product 0x0003 returns false. The scans below test the same pairs, so a
     * change here must be mirrored there.
     */
    public static boolean CompareReaderID(int VendorID, int ProductID){
        if( (VendorID == 0x0102 && ProductID == 0x0001) || (VendorID == 0x0102 && ProductID == 0x0002) || (VendorID == 0x0102 && ProductID == 0x0101) ){
            //HID Read
            return true;
        }else if(VendorID == 0x0400 && ProductID == 0xc352) {
            //SDT Read
            return true;
        }
        return false;
    }

    /**
     * Returns the descriptor now known to the native side, or -1 when no permitted HID-matching
     * device could be opened.
     */
    private int CheckHidDescription(UsbManager usbMgr){
        int fd = CheckHidFD();
        if( fd >= 0){
            return fd;
        }
        fd = -1;

        // Stops at the first matching device that has permission and opens; devices lacking
        // permission or whose open returns null are skipped, so fd stays -1 if none succeed.
        for (UsbDevice currentDevice : usbMgr.getDeviceList().values()){
            int VendorID = currentDevice.getVendorId();
            int ProductID = currentDevice.getProductId();

            if( (VendorID == 0x0102 && ProductID == 0x0001) || (VendorID == 0x0102 && ProductID == 0x0002) || (VendorID == 0x0102 && ProductID == 0x0101) ){
                //HID Read
                if(!usbMgr.hasPermission(currentDevice)) {
                    String strLog = "No Permission! Name: "+ currentDevice.getDeviceName() +",VID: "+ currentDevice.getVendorId() +",PID: "+ currentDevice.getProductId();
                    Log.e("id_reader", strLog);
                    continue;
                }

                // The old connection is closed even if the new open then fails, leaving the field
                // null.
                if(HidConnection != null) HidConnection.close();
                HidConnection = usbMgr.openDevice(currentDevice);
                if(HidConnection == null){
                    continue;
                }

                // The same descriptor is both stored natively and returned to the caller.
                fd = HidConnection.getFileDescriptor();
                SetHidFD(fd);
                Log.d("id_reader", "Reader found!");
                Log.d("id_reader", "Name: "+ currentDevice.getDeviceName() +",VID: " +currentDevice.getVendorId()+ ",PID: " +currentDevice.getProductId());
                break;
            }
        }
        return fd;
    }

    /**
     * SDT counterpart of CheckHidDescription, with the same skip, close and stop-at-first rules.
     */
    private int CheckSdtDescription(UsbManager usbMgr){
        int fd = CheckSdtFD();
        if( fd >= 0){
            return fd;
        }
        fd = -1;

        for (UsbDevice currentDevice : usbMgr.getDeviceList().values()){
            int VendorID = currentDevice.getVendorId();
            int ProductID = currentDevice.getProductId();

            if(VendorID == 0x0400 && ProductID == 0xc352) {
                //SDT Read
                if(!usbMgr.hasPermission(currentDevice)) {
                    String strLog = "No Permission! Name: "+ currentDevice.getDeviceName() +",VID: "+ currentDevice.getVendorId() +",PID: "+ currentDevice.getProductId();
                    Log.e("id_reader", strLog);
                    continue;
                }

                if(SdtConnection != null) SdtConnection.close();
                SdtConnection = usbMgr.openDevice(currentDevice);
                if(SdtConnection == null){
                    continue;
                }

                fd = SdtConnection.getFileDescriptor();
                SetSdtFD(fd);
                Log.d("id_reader", "Reader found!");
                Log.d("id_reader", "Name: "+ currentDevice.getDeviceName() +",VID: " +currentDevice.getVendorId()+ ",PID: " +currentDevice.getProductId());
                break;
            }
        }
        return fd;
    }

    public boolean Connected(UsbManager usbMgr){
        // Short-circuits: when an HID descriptor is usable, the SDT path is never checked or
        // scanned.
        int HidFD = CheckHidDescription(usbMgr);    if(HidFD >= 0) return true;
        int SdtFD = CheckSdtDescription(usbMgr);    if(SdtFD >= 0) return true;
        return false;
    }
}
