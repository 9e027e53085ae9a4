/*
 * Hosts a full-screen WebView page and connects it to native card readers and to the Alipay SDK.
 * onCreate sets up NFC and starts a background thread that polls a USB identity-card reader. It
 * then configures the WebView and loads index.html from base_url; non-html files under base_url
 * are served from bundled assets. Results from NFC taps, the USB reader, payments and
 * authorisation are posted as Messages to mHandler. mHandler runs them on the main thread and
 * calls page JavaScript such as on_tpnfc_ready, on_reader_ready and on_usb_dev_ready. The page
 * calls native code through the tpnfc, idreader, alipay and storage JavaScript interfaces.
 */
package com.pritanor.client;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcBarcode;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alipay.sdk.app.AuthTask;
import com.alipay.sdk.app.EnvUtils;
import com.alipay.sdk.app.H5PayCallback;
import com.alipay.sdk.app.PayTask;
import com.alipay.sdk.util.H5PayResultModel;
import com.pritanor.IDReader;
import com.pritanor.TpNfc;
import com.pritanor.client.databinding.ActivityMainBinding;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * The activity holds the state that the polling thread reads and writes: samid, reader_card_exist
 * and last_idcard_text. That thread reaches the WebView only by posting messages to mHandler.
 */
public class MainActivity extends AppCompatActivity{


    private ActivityMainBinding binding;
    private WebView mWebView;
    /**
     * Message.what codes that mHandler switches on; each code picks the page callback or dialog
     * that handles msg.obj.
     */
    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_AUTH_FLAG = 2;
    private static final int SDK_NFC_FLAG = 3;
    private static final int SDK_READER_FLAG = 4;
    private static final int SDK_DEVICE_FLAG = 5;
    AssetManager assetManager;
    SharedPreferences sp;
    SwipeRefreshLayout layout;
    NfcAdapter mNfcAdapter;
    PendingIntent pIntent;
    TpNfc tpnfc;
    IDReader reader;
    public UsbManager usbManager;
    /**
     * True while the last reader reply reported a card. ReadCard skips findcard and selectcard
     * while it is set, and a change in it is one of the triggers that pushes a result to the page.
     */
    private boolean reader_card_exist = false;
    /**
     * SAM id of the connected USB reader, empty while none is known. CheckSamID queries the reader
     * only while this is empty.
     */
    private String samid = "";
    /**
     * Text of the last identity card read. Keeping it lets the same card be pushed to the page
     * once instead of on every poll.
     */
    private String last_idcard_text = "";

    /**
     * onCreate overwrites this after the sandbox check. MyWebViewClient compares URLs against it
     * to decide which navigations load and which requests come from assets.
     */
    String base_url = "https://api.cardreader.example/tpnfc/android/";
    /**
     * onDestroy clears this flag. It is volatile so the polling thread sees the change, and its
     * loop then ends after the current pass.
     */
    private volatile boolean polling = true;
    /**
     * Created as an activity field on the main thread, so handleMessage runs there. Background
     * threads post results here because WebView calls and dialogs must run on the thread that owns
     * the views.
     */
    private Handler mHandler = new Handler() {

        @TargetApi(Build.VERSION_CODES.KITKAT)
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String resultInfo = payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {

                        if(mWebView != null) {
                            // JSONObject.quote turns resultInfo into a quoted, escaped string
                            // literal, so quotes or backslashes in the payment result do not end
                            // the argument early.
                            mWebView.evaluateJavascript("javascript:on_alipay_success(" + JSONObject.quote(resultInfo) + ")", new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String s) {

                                }
                            });
                        }
                        showAlert(MainActivity.this, getString(R.string.pay_success));
                    } else {

                        // On failure, resultInfo is parsed as JSON and the msg and sub_msg fields
                        // of alipay_trade_app_pay_response are joined. For example, msg "A" and
                        // sub_msg "B" give "A, B!", and neither field gives an empty suffix. A
                        // parse error or a missing response object falls to the catch, which shows
                        // the whole PayResult instead.
                        JSONObject json_result = null;
                        try {
                            json_result = new JSONObject(resultInfo);
                            JSONObject json_object = json_result.getJSONObject("alipay_trade_app_pay_response");
                            String msg_text = "";
                            if(json_object.has("msg")) {
                                msg_text += json_object.getString("msg");
                            }
                            if(json_object.has("sub_msg")) {
                                if(msg_text.compareTo("") != 0)
                                    msg_text += ", ";
                                msg_text += json_object.getString("sub_msg");
                            }
                            if(msg_text.compareTo("") != 0)
                                msg_text += "!";
                            showAlert(MainActivity.this, getString(R.string.pay_failed) + ":" + msg_text);
                        }
                        catch(Exception e) {
                            showAlert(MainActivity.this, getString(R.string.pay_failed) + payResult);
                        }

                    }
                    break;
                }
                case SDK_AUTH_FLAG: {
                    @SuppressWarnings("unchecked")
                    AuthResult authResult = new AuthResult((Map<String, String>) msg.obj, true);
                    String resultStatus = authResult.getResultStatus();

                    // 判断resultStatus 为“9000”且result_code
                    // 为“200”则代表授权成功
                    if (TextUtils.equals(resultStatus, "9000") && TextUtils.equals(authResult.getResultCode(), "200")) {
                        showAlert(MainActivity.this, getString(R.string.auth_success) + authResult);
                    } else {
                        // 其他状态值则为授权失败
                        showAlert(MainActivity.this, getString(R.string.auth_failed) + authResult);
                    }
                    break;
                }
                case SDK_NFC_FLAG: {
                    if(mWebView != null) {
                        // This only signals readiness. SendCardInfoMsg has already recorded the
                        // result through TpNfc.SetLastRead before posting this message.
                        mWebView.evaluateJavascript("javascript:on_tpnfc_ready()", new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {

                            }
                        });
                    }
                    break;
                }
                case SDK_READER_FLAG: {
                    if(mWebView != null) {
                        mWebView.evaluateJavascript("javascript:on_reader_ready()", new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {

                            }
                        });
                    }
                    break;
                }
                case SDK_DEVICE_FLAG: {
                    if(mWebView == null)
                        return;
                    // msg.obj is the SAM id from CheckSamID. It is an empty string when the reader
                    // disconnected or replied with ret 2, so on removal the page gets
                    // on_usb_dev_ready('').
                    String text = "javascript:on_usb_dev_ready('"+msg.obj+"')";
                    mWebView.evaluateJavascript(text, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {

                        }
                    });
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Wraps a string result in a Message for mHandler, so it can be called from the polling
     * thread. Nothing is sent when the handler is null.
     */
    public void SendMsg(String result, int what) {
        Message msg = new Message();
        if(mHandler != null) {
            msg.what = what;
            msg.obj = result;
            mHandler.sendMessage(msg);
        }
    }

    public void SendDeviceMsg(String device_id) {
        SendMsg(device_id, SDK_DEVICE_FLAG);
    }

    /**
     * Records the raw result JSON with TpNfc.SetLastRead before posting, so the result is stored
     * before the page's ready callback runs.
     */
    public void SendCardInfoMsg(String msg, int what) {
        TpNfc.SetLastRead(msg);
        SendMsg(msg, what);
    }

    /**
     * Interprets one reader reply and decides whether the page must be told. ret 0 counts as
     * found. Any other ret clears last_idcard_text, and ret 2 also forgets samid and sends an
     * empty device id. A data.text that differs from last_idcard_text is pushed at once; otherwise
     * a push happens only when found differs from reader_card_exist. Example: two readcard replies
     * with the same text push once, and a later non-zero reply without text flips found to false
     * and pushes again. Unparsable input sets both flags to false without notifying.
     */
    public boolean OnReaderResult(String msg) {

        boolean found = false;
        try {
            JSONObject jobj = new JSONObject(msg);
            if(jobj.getInt("ret") == 0) {
                found = true;
            }
            else {
                if(jobj.getInt("ret")==2) {
                    samid = "";
                    SendDeviceMsg("");
                }
                last_idcard_text = "";
            }
            if(jobj.has("data")) {
                JSONObject data = jobj.getJSONObject("data");
                if(data.has("text")) {
                    String tmp_idcard_text = data.getString("text");
                    // Returning early skips the change check below, so a new card text is reported
                    // even when reader_card_exist was already true.
                    if (tmp_idcard_text.compareTo(last_idcard_text) != 0) {
                        last_idcard_text = tmp_idcard_text;
                        found = true;
                        reader_card_exist = found;
                        SendCardInfoMsg(msg, SDK_READER_FLAG);
                        return found;
                    }
                }
            }

            if(found != reader_card_exist) {
                reader_card_exist = found;
                SendCardInfoMsg(msg,SDK_READER_FLAG);
            }
        }
        catch(Exception e) {
            found = reader_card_exist = false;
        }
        return found;
    }

    /**
     * Runs on every poll while the reader is disconnected, but notifies only on transitions. It
     * sends an empty device id once if a SAM id was known, and a synthetic ret 2 readcard reply
     * once if a card was present. Repeated calls stay silent.
     */
    public void ClearReaderResult() {
        if(samid.compareTo("") != 0) {
            samid = "";
            SendDeviceMsg("");
        }

        if(reader_card_exist == true) {
            reader_card_exist = false;
            String msg = "{\"module\":\"idcard\",\"msgid\":\"0\",\"function\":\"readcard\",\"errorMsg\":\"设备不存在\",\"ret\":2}";
            SendCardInfoMsg(msg,SDK_READER_FLAG);
        }
        last_idcard_text = "";
    }

    /**
     * Asks the reader for its SAM id only while none is cached. Once an id is known it returns
     * true without I/O until ClearReaderResult or a ret 2 reply empties samid. It returns false
     * for a reply with errorMsg, no data.samid, an empty samid, or any exception. A newly fetched
     * id is pushed to the page through SendDeviceMsg.
     */
    public boolean CheckSamID() {
        try {
            if (samid.isEmpty()) {
                String cmd = "{\"module\":\"idcard\",\"msgid\":\"0\",\"function\":\"getsam\"}";
                String res = reader.WebSocketAPI(cmd);
                JSONObject jobj = new JSONObject(res);
                if(jobj.has("errorMsg")) {
                    return false;
                }

                if(jobj.has("data")) {
                    JSONObject data = jobj.getJSONObject("data");
                    if (data.has("samid")) {
                        samid = data.getString("samid");
                        if (samid.isEmpty())
                            return false;

                        SendDeviceMsg(samid);
                        return true;
                    }
                }
                return false;
            }
        }
        catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * When no card is known to be present, it sends findcard and then selectcard, stopping at the
     * first reply that OnReaderResult rejects. Once a card is present, later polls send only
     * readcard. A true result makes the poller sleep 1000 ms instead of 200 ms. Exceptions give
     * false.
     */
    public boolean ReadCard() {

        try {
            boolean success = false;
            if(reader_card_exist == false) {
                String msg = "{\"module\":\"idcard\",\"msgid\":\"0\",\"function\":\"findcard\"}";
                String ret = reader.WebSocketAPI(msg);
                success = OnReaderResult(ret);

                if (success == false)
                    return false;

                msg = "{\"module\":\"idcard\",\"msgid\":\"0\",\"function\":\"selectcard\"}";
                ret = reader.WebSocketAPI(msg);
                success = OnReaderResult(ret);
                if (success == false)
                    return false;
            }

            String msg = "{\"module\":\"idcard\",\"msgid\":\"0\",\"function\":\"readcard\"}";
            String ret = reader.WebSocketAPI(msg);
            success = OnReaderResult(ret);
            return success;
        }
        catch(Exception e) {
        }
        return false;
    }

    /**
     * Receives NFC tag intents from the foreground dispatch set up in onResume; pIntent targets
     * this activity as single top, so tags arrive here instead of starting a new instance.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this tag intent instead of the launch intent.
        setIntent(intent);
        NfcB nfc;
        Tag tag = getIntent().getParcelableExtra(NfcAdapter.EXTRA_TAG);

        if(tag==null) {
            return;
        }

        // Only NfcB tags are read; any other tag type returns without notifying the page.
        nfc = NfcB.get(tag);
        if( nfc == null ){
            return;
        }

        try {

            nfc.connect();

            String result;
            // The inner finally closes the tag even when LocalNfcRead throws, and the exception
            // still reaches the outer catches.
            try {
                result = tpnfc.LocalNfcRead(nfc);
            } finally {
                nfc.close();
            }

            JSONObject object=new JSONObject(result);
            if(object.has("errorMsg")) {
                String error_msg = object.getString("errorMsg");
                byte[] bytes = error_msg.getBytes("ISO-8859-1");
                String utf8_error = new String(bytes, "UTF-8");
            }

            SendCardInfoMsg(result, SDK_NFC_FLAG);

        } catch (IOException ex) {
             // Failures reach the page in the same JSON shape as a read result, with errorNo 34
             // and the exception message as errorMsg.
             String msg = "{\"module\" : \"idcard\",\"function\" : \"readcard\",\"errorMsg\":\"" + ex.getMessage() + "\",\"errorNo\":34, \"server_error_code\": 0 ,\"server_error_string\": \"\"}";
            SendCardInfoMsg(msg,SDK_NFC_FLAG);
        } catch (Exception ex1) {
            String msg = "{\"module\" : \"idcard\",\"function\" : \"readcard\",\"errorMsg\":\"" + ex1.getMessage() + "\",\"errorNo\":34, \"server_error_code\": 0 ,\"server_error_string\": \"\"}";
            SendCardInfoMsg(msg,SDK_NFC_FLAG);
        }
    }

    /**
     * TpNfc.Init runs before the TpNfc instance is created, and onCreate later exposes that
     * instance to JavaScript. nfc_support is 0 when there is no adapter or NFC is off, in which
     * case the user is sent to the NFC settings; otherwise it is 1. pIntent is built in every
     * case, but onResume uses it only when an adapter exists.
     */
    public void InitNfc(String resource_path) {

        TpNfc.Init(resource_path);
        tpnfc = new TpNfc();

        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);

        if (mNfcAdapter == null) {
            Toast.makeText(this,"不支持NFC功能",Toast.LENGTH_SHORT).show();
            TpNfc.nfc_support = 0;
        }
        else if (!mNfcAdapter.isEnabled()) {
            TpNfc.nfc_support = 0;
            Intent setNfc = new Intent(Settings.ACTION_NFC_SETTINGS);
            startActivity(setNfc);
        }
        else
            TpNfc.nfc_support = 1;

        // 创建PendingIntent 监听nfc设备
        //使用单一顶层模式
        pIntent =  PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);

    }

    /**
     * Action carried by the permission-result broadcast for requests made through
     * InitUsbPermission; mUsbReceiver matches it.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.usb.USB_PERMISSION";


    /**
     * Returns true only when the device matches a known reader VID/PID and lacks permission. In
     * that case a permission request is sent, and its result is broadcast with the given action.
     * Non-readers and readers that already have permission both return false.
     */
    public boolean RequestUsbPermission(UsbManager usbman, UsbDevice device, String action) {

        if (IDReader.CompareReaderID(device.getVendorId(), device.getProductId()) == false)
            return false;

        if (usbman.hasPermission(device) == true)
            return false;

        PendingIntent intent = PendingIntent.getBroadcast(MainActivity.this, 0,
                new Intent(action), PendingIntent.FLAG_IMMUTABLE);
        usbman.requestPermission(device, intent);

        String tip = "Reader found: " + device.getDeviceName() + ", " +
                device.getManufacturerName() + ", " + device.getProductName() +
                ", VID: " + device.getVendorId() + "," + "PID: " + device.getProductId();
        Log.d("id_reader", tip);
        return true;
    }

    // Scan and request permission to all connectable readers
    public int InitUsbPermission(UsbManager usbman) {

        // The count covers permission requests sent, not readers present. For example, one reader
        // with permission and one without gives 1.
        HashMap<String, UsbDevice> deviceList = usbman.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

        int reader_found = 0; // reset reader found count
        while (deviceIterator.hasNext()) {
            UsbDevice device = deviceIterator.next();
            boolean is_reader = RequestUsbPermission(usbman, device, ACTION_USB_PERMISSION);
            if(is_reader == true) {
                reader_found++;
            }
        }

        return reader_found;
    }


    /**
     * A permission broadcast rescans all devices and requests permission for readers that still
     * lack it. An attach event requests permission for the attached device only, under its own
     * action string.
     */
    private BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            UsbDevice device;

            if(ACTION_USB_PERMISSION.equals(action)) { // permission granted to known usb devices
                synchronized(this) {
                    InitUsbPermission(usbManager);
                }
            }
            else if(UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) { // new device attached
                device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if(device == null)
                    return;

                RequestUsbPermission(usbManager, device, "com.pritanor.usb.USB_PERMISSION.2");
            }
        }
    };

    // Polls the USB reader for its SAM id and for cards
    Runnable readerPolling = new Runnable() {
        @Override
        public void run() {

            // With the reader connected, each pass fetches the SAM id and then tries a card read;
            // without a connection it clears any reported state. The pause is 200 ms by default,
            // and 1000 ms after a successful read or when no SAM id was obtained. An exception is
            // logged and the loop goes on without sleeping in that pass.
            while (polling) {

                boolean connected = false;
                int wait_count = 200;
                try {
                    connected = reader.Connected(usbManager);
                    if(connected) {

                        boolean found = CheckSamID();

                        if(found) {
                            boolean needwait = ReadCard();
                            if(needwait)
                                wait_count = 1000;
                        }
                        else
                            wait_count = 1000;
                    }
                    else
                        ClearReaderResult();

                    if(wait_count > 0)
                        Thread.sleep(wait_count);
                }
                catch(Exception e) {  Log.e("id_reader", e.toString()); }
            }
        }
    };

    /**
     * Starts the reader service from resource_path and creates reader before onCreate exposes it
     * as idreader. It requests permission for readers already plugged in, registers mUsbReceiver
     * for attach events, and starts the polling thread. onDestroy unregisters the receiver and
     * stops the thread.
     */
    public void InitReader(String resource_path) {

        IDReader.ServiceStart(resource_path);
        reader = new IDReader();

        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);

        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);

        int count = InitUsbPermission(usbManager);

        if(count > 1)
            filter.addAction(ACTION_USB_PERMISSION);

        this.registerReceiver(mUsbReceiver, filter);
        Thread thread = new Thread(readerPolling);
        thread.start();
    }

    /**
     * Foreground dispatch sends tag discoveries to onNewIntent while this activity is in front. It
     * is enabled here and disabled in onPause, because the NFC API allows it only while the
     * activity is resumed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mNfcAdapter != null) {
            IntentFilter[] intentFilter = new IntentFilter[] {
                    new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED),
                    new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED),
                    new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED),
            };

            String[][] techList = new String[][] {
                    new String[] { Ndef.class.getName(),
                            NfcA.class.getName(),
                            NfcB.class.getName(),
                            NfcF.class.getName(),
                            NfcV.class.getName(),
                            NdefFormatable.class.getName(),
                            MifareClassic.class.getName(),
                            MifareUltralight.class.getName(),
                            NfcBarcode.class.getName() }
            };

            mNfcAdapter.enableForegroundDispatch(this, pIntent, intentFilter, techList);

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if ( mNfcAdapter!=null ){
            mNfcAdapter.disableForegroundDispatch(this);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The files directory is the resource path for both native libraries. InitNfc and
        // InitReader run first so tpnfc and reader exist before the WebView interfaces are added.
        String resource_path = this.getFilesDir().toString();
        InitNfc(resource_path);
        InitReader(resource_path);
        assetManager = getApplicationContext().getAssets();

        // EnvUtils.isSandBox picks a local development API server for TpNfc. The same check later
        // sets base_url and enables WebView debugging.
        if(EnvUtils.isSandBox()) {
            TpNfc.SetApiServer(0, "192.168.1.6:8080");
        }
        else {
            TpNfc.SetApiServer(0, "api.cardreader.example");
        }
        sp = getSharedPreferences("SP", Context.MODE_PRIVATE);

        // Window features have to be requested before setContentView.
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The WebView sits inside a SwipeRefreshLayout. Pulling down reloads the current URL, and
        // onProgressChanged keeps the spinner shown until progress reaches 100.
        layout = new SwipeRefreshLayout(getApplicationContext());
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        this.setContentView(layout,params);
        mWebView = new WebView(getApplicationContext());
        mWebView.setVisibility(View.VISIBLE);
        layout.addView(mWebView,params);
        layout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if(mWebView!=null) {
                    mWebView.loadUrl(mWebView.getUrl());
                }
            }
        });
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //  Enable third party cookies
            cookieManager.setAcceptThirdPartyCookies(mWebView, true);
        }

        webSettings.setDomStorageEnabled(true);

        // Below API 16 the setter is reached by reflection; any failure only prints a stack trace.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowUniversalAccessFromFileURLs(true);
        } else {
            try {
                Method m = webSettings.getClass().getMethod("setAllowUniversalAccessFromFileURLs", new Class[] { Boolean.TYPE });
                if (m != null) {
                    m.invoke(webSettings, true);
                }
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        mWebView.setVerticalScrollbarOverlay(true);
        //Redirect loading
        mWebView.setWebViewClient(new MyWebViewClient());
        //Expose methods
        mWebView.addJavascriptInterface(tpnfc, "tpnfc");
        // Like tpnfc above, these objects are reachable from page scripts under the given names,
        // and on API 17 and up only their @JavascriptInterface methods can be called.
        mWebView.addJavascriptInterface(reader, "idreader");
        mWebView.addJavascriptInterface(new Alipay(), "alipay");
        mWebView.addJavascriptInterface(new Storage(), "storage");
        mWebView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if(newProgress == 100){
                    layout.setRefreshing(false);
                }else {
                    //Start refresh
                    if(!layout.isRefreshing()){
                        layout.setRefreshing(true);
                    }
                }
            }
        });

        // base_url is set before the first load because MyWebViewClient compares every navigation
        // and request against it.
        if(EnvUtils.isSandBox()) {
            base_url = "http://192.168.1.6:8080/tpnfc/android/";
        }
        else {
            base_url = "https://api.cardreader.example/tpnfc/android/";
        }

        String url = base_url + "index.html";
        mWebView.loadUrl(url);

        if(EnvUtils.isSandBox()) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }

    /**
     * Shows a dialog with the message and a single confirm button; the overload below also takes a
     * dismiss listener, and null means none.
     */
    private static void showAlert(Context ctx, String info) {
        showAlert(ctx, info, null);
    }

    private static void showAlert(Context ctx, String info, DialogInterface.OnDismissListener onDismiss) {
        new AlertDialog.Builder(ctx)
                .setMessage(info)
                .setPositiveButton(R.string.confirm, null)
                .setOnDismissListener(onDismiss)
                .show();
    }

    //byte array to hexadecimal string
    public String byte2hex(byte[] bytes) {
        // Each byte becomes two lowercase hex digits, treated as unsigned, so {0x0A, (byte) 0xFF}
        // gives "0aff". An empty array gives "".
        String result = "";
        for (int i = 0; i < bytes.length; i++) {
            result += String.format("%02x", bytes[i]);
        }
        return result;
    }

    private class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, String url) {
            // Navigations that are neither https nor under base_url are swallowed: true is
            // returned and nothing loads. In sandbox mode base_url is http, so it has to be
            // checked separately.
            if (!url.startsWith("https:") && !url.startsWith(base_url)) {
                return true;
            }
            // Each allowed URL is offered to the Alipay SDK's H5 interceptor. If the SDK takes it,
            // onPayResult later loads the return URL on the UI thread; otherwise the URL is loaded
            // here. True is returned either way, so the WebView never starts the load itself.
            PayTask task = new PayTask(MainActivity.this);
            boolean isIntercepted = task.payInterceptorWithUrl(url, true, new H5PayCallback() {
                @Override
                public void onPayResult(final H5PayResultModel result) {
                    final String url = result.getReturnUrl();
                    if (!TextUtils.isEmpty(url)) {
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                view.loadUrl(url);
                            }
                        });
                    }
                }
            });

            if (!isIntercepted) {
               view.loadUrl(url);
            }
            return true;
        }


        // Serves non-html files under base_url from the bundled "web/" assets
        public WebResourceResponse shouldInterceptRequest(WebView view,
                                                          WebResourceRequest request) {
            // For example, base_url + "js/app.js" maps to the asset web/js/app.js with the MIME
            // type for js. .html pages, other URLs and paths with no matching asset go to the
            // network.
            String url = request.getUrl().toString();
            if (url.endsWith(".html") || !url.startsWith(base_url)) {
                return super.shouldInterceptRequest(view, request);
            }
            // Cutting at the last dot passes only the extension to MimeTypeMap; an unknown
            // extension gives a null MIME type.
            String fileExtensionFromUrl = MimeTypeMap.getFileExtensionFromUrl(url.substring(url.lastIndexOf(".")));
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtensionFromUrl);
            String assetPath = url.replace(base_url, "web/");
            try {
                InputStream asset = assetManager.open(assetPath);
                return new WebResourceResponse(mimeType, "UTF-8", asset);
            } catch (IOException e) {
                return super.shouldInterceptRequest(view, request);
            }
        }
    }

    /**
     * Payment bridge the page can call. Each call runs the SDK's blocking call on a new thread and
     * posts the result map to mHandler as SDK_PAY_FLAG or SDK_AUTH_FLAG for display.
     */
    private class Alipay {
        @JavascriptInterface
        public void pay(final String orderInfo) {
            Runnable payRunnable = new Runnable() {

                @Override
                public void run() {
                    PayTask alipay = new PayTask(MainActivity.this);
                    Map<String, String> result = alipay.payV2(orderInfo, true);
                    Log.i("msp", result.toString());

                    Message msg = new Message();
                    msg.what = SDK_PAY_FLAG;
                    msg.obj = result;
                    mHandler.sendMessage(msg);
                }
            };

            // the local thread is called
            Thread payThread = new Thread(payRunnable);
            payThread.start();
        }

        @JavascriptInterface
        public void auth(final String authInfo) {
            Runnable authRunnable = new Runnable() {

                @Override
                public void run() {
                    AuthTask authTask = new AuthTask(MainActivity.this);
                    Map<String, String> result = authTask.authV2(authInfo, true);

                    Message msg = new Message();
                    msg.what = SDK_AUTH_FLAG;
                    msg.obj = result;
                    mHandler.sendMessage(msg);
                }
            };

            Thread authThread = new Thread(authRunnable);
            authThread.start();
        }
    }



    /**
     * Key/value store for the page, kept in the private "SP" preferences. commit writes
     * synchronously, and get returns "none" for a missing key, so a stored "none" looks the same
     * as no value. quit finishes the activity, which leads to onDestroy.
     */
    private class Storage {
        @JavascriptInterface
        public void set(final String key, final String value) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(key, value);
            editor.commit();
        }

        @JavascriptInterface
        public String get(final String key) {
            return sp.getString(key, "none");
        }

        @JavascriptInterface
        public void quit() {
            MainActivity.this.finish();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing polling ends the reader thread after its current pass.
        polling = false;
        unregisterReceiver(mUsbReceiver);
        if (mWebView != null) {
            mWebView.removeAllViews();
            try {
                mWebView.destroy();
            }catch (Throwable ignored) {
            }
            // Nulling the field makes later mHandler messages and refresh callbacks skip the
            // destroyed WebView, since each of them checks for null first.
            mWebView = null;
        }
    }
}
