/*
 * Bridges WebView JavaScript and the native idreader library: the annotated methods can be called
 * from page scripts and return strings built natively. Init and LocalNfcRead carry no annotation,
 * so they are not exposed to page scripts. nfc_support and last_read are static, so every instance
 * and every page sees the same values. Java code stores a JSON string with SetLastRead, and
 * scripts fetch it with GetLastRead.
 */
package com.pritanor;

import android.nfc.tech.NfcB;
import android.webkit.JavascriptInterface;

public class TpNfc {

    static {
        // Same library as IDReader; System.loadLibrary ignores a repeated load of an already
        // loaded library in the same class loader, so either class may load first.
        System.loadLibrary("idreader");
    }

    public static native int Init(String app_path);

    @JavascriptInterface
    public native String AddClient(int server_port, int request_count);
    @JavascriptInterface
    public native String ClientInfo();
    @JavascriptInterface
    public native String ClientID();
    @JavascriptInterface
    public native String Login(String username, String password);
    @JavascriptInterface
    public native String UserInfo();
    @JavascriptInterface
    public native String UserUnregister(String username, String password);
    @JavascriptInterface
    public native String Logout();
    @JavascriptInterface
    public native String PlaceOrder(int product_id, int count);
    @JavascriptInterface
    public native String UserClientInfo(String username);
    @JavascriptInterface
    public native String GetOrder(String begin_date, String end_date, int order_state);
    @JavascriptInterface
    public native String RefundRequest(String order_card);
    @JavascriptInterface
    public static native String GetApiServer(int ApiServerType);
    @JavascriptInterface
    public native String GetVerifyImage();
    @JavascriptInterface
    public native String SendVerifyMessage(String verify_id, String verify_code);
    @JavascriptInterface
    public native String SendBindRequest(String device_id, String username);
    @JavascriptInterface
    public native String BindRequestList();
    @JavascriptInterface
    public native String Bind(String request_id, String device_id, String username);
    @JavascriptInterface
    public native String Unbind(String device_id, String username);
    @JavascriptInterface
    public native String RenewClientSecret();
    @JavascriptInterface
    public native String RenewClientExpire(String device_id, int months, int dispid);
    @JavascriptInterface
    public native String GetUserRecord(String card, String secret, String user_data, int record_type);
    @JavascriptInterface
    public native String GetRecord(String card, String secret, String user_data, int record_type);
    @JavascriptInterface
    public native String GetClientRecord(String begin_date, String end_date, int record_type);
    @JavascriptInterface
    public static native int SetApiServer(int lan0_wlan1, String ip);
    @JavascriptInterface
    public native String SaveUserRecord(String card, String secret, String user_data, String user_info);
    @JavascriptInterface
    public native String SaveRecord(String card, String secret, String user_data);
    @JavascriptInterface
    public native String UpdateRecordRemarks(int id, String user_data, String user_info);
    @JavascriptInterface
    public native String DeleteRecord(int id, String user_data);

    /**
     * Takes an NfcB tag object, which page scripts cannot supply, so only Java code calls it.
     */
    public native String LocalNfcRead(NfcB nfc);

    /**
     * Set from Java code; LocalNfcSupport reports it to scripts and returns 0 until it is changed.
     */
    public static int nfc_support = 0;
    @JavascriptInterface
    public int LocalNfcSupport(){return nfc_support;}

    /**
     * Starts as an empty JSON object, so GetLastRead returns "{}" before any SetLastRead call.
     */
    private static String last_read = "{}";
    public static void SetLastRead(String json){
        synchronized (TpNfc.class) {
            last_read = json;
        }
    }
    @JavascriptInterface
    public String GetLastRead(){
        synchronized (TpNfc.class){
            return  last_read;
        }
    }
}
