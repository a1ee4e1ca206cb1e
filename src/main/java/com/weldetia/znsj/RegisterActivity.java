/*
 * Runs the sign-up screen: it checks the form, asks for an SMS code and submits the registration
 * by posting strings on the default EventBus under tags, then reacts to replies that arrive on
 * other tags. The SMS reply starts a background thread that ticks once a second and drives the
 * code button's countdown through the Handler. The scan button opens the barcode capture screen,
 * and a broadcast receiver copies the scanned text into the device field. onCreate registers the
 * bus subscriber and the receiver, and onDestroy unregisters both.
 */
package com.weldetia.znsj;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.google.zxing.client.android.CaptureActivity;
import com.evderen.autoviews.ClearEditText;
import com.evderen.loadingprogress.LoadingDialog;
import com.evderen.utils.Globle;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subcriber;

public class RegisterActivity extends Activity implements View.OnClickListener {

    private ClearEditText username_text = null;
    private ClearEditText password_text = null;
    private ClearEditText password_confirm_text = null;
    private ClearEditText stb_imei_text = null;
    private ClearEditText mobile_text = null;
    private ClearEditText cry_code_text = null;
    private ClearEditText u_name_text = null;
    private Button get_cryp_button = null;
    private Button register_button = null;
    private ImageView  qr_scan_button = null;
    private LoadingDialog dialog = null;
    /**
     * Registered in onCreate for the getQrCode action and unregistered in onDestroy; the two calls
     * must stay paired, since unregisterReceiver throws for a receiver that was never registered.
     */
    private QRRecver receiver;
    /**
     * Runs on the main thread, so the countdown thread sends it messages instead of touching the
     * button itself: what 1 shows the seconds left (timecount 30 gives "90s") and what 2 restores
     * the button.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what==1){
                get_cryp_button.setText((120-timecount)+"s");
            }
            else if (msg.what==2){
                get_cryp_button.setText(getResources().getString(R.string.regetcrycode));
                get_cryp_button.setEnabled(true);
                // Clearing the thread lets the next SMS reply start a fresh countdown, because
                // ongetsmsres only builds a thread when this is null.
                thread = null;
            }
            super.handleMessage(msg);
        }
    };
    private Thread thread = null;
    /**
     * Seconds already counted toward the 120-second limit; it is written by the SMS reply, by the
     * countdown thread and by onDestroy.
     */
    private int timecount  = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // From here the @Subcriber methods below receive posts on their tags until onDestroy
        // unregisters this activity.
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_register);
        username_text = findViewById(R.id.id_reg_username);
        password_text = findViewById(R.id.id_reg_pwd);
        password_confirm_text = findViewById(R.id.id_reg_pwd_confirm);
        stb_imei_text = findViewById(R.id.id_reg_imei);
        mobile_text = findViewById(R.id.id_reg_mobile);
        cry_code_text = findViewById(R.id.id_reg_identify);
        u_name_text = findViewById(R.id.id_reg_uname );
        get_cryp_button = findViewById(R.id.id_getcrycode_button);
        register_button = findViewById(R.id.id_register_button);

        get_cryp_button.setOnClickListener(RegisterActivity.this);
        register_button.setOnClickListener(RegisterActivity.this);
        qr_scan_button = findViewById(R.id.id_qr_scan);
        qr_scan_button.setOnClickListener(RegisterActivity.this);
        receiver = new QRRecver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.evderen.getQrCode");
        registerReceiver(receiver,filter);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId())
        {
            case  R.id.id_getcrycode_button:
                get_cryp_code();
                break;
            case R.id.id_register_button:
                user_reg();
                break;
            case R.id.id_qr_scan:
                // Started without asking for a result; this screen gets scanned text only through
                // the broadcast that QRRecver listens for.
                Intent intent =new Intent(RegisterActivity.this,CaptureActivity.class);
                startActivity(intent);
                break;

        }
    }

    private void get_cryp_code(){
        String mobileStr = mobile_text.getText().toString();
        // A blank number shows a tip dialog and nothing is posted.
        if (mobileStr.trim().length()==0){
            dialog = new LoadingDialog(RegisterActivity.this,R.layout.view_tips_show,R.string.mobilehint);
            dialog.show();
            return;
        }
        // The number is appended to the SMS URL exactly as typed, untrimmed and unencoded; the
        // request itself is made by whatever subscribes to execsms.
        String urlstr = Globle.smsurl + mobileStr;
        EventBus.getDefault().post(urlstr,"execsms");
    }

    /**
     * The reply is read as the starting count, so a reply of "0" runs the full 120 seconds and
     * also shows the SMS-sent tip, while a non-numeric reply makes parseInt throw.
     */
    @Subcriber(tag = "execsmsres")
    private void ongetsmsres(String result)
    {
        timecount = Integer.parseInt(result);
        // Only one countdown thread exists at a time; a reply that arrives during a countdown only
        // resets timecount, and the running thread carries on from that value.
        if (null == thread) {
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Each pass sleeps one second and then advances the count, so the pass that
                    // reaches 120 sends what 2 and the loop ends.
                    while (timecount<120){
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        Message msg = new Message();
                        timecount+=1;
                        if(timecount == 120){
                            msg.what=2;
                        }else{
                            msg.what=1;
                        }
                        handler.sendMessage(msg);
                    }
                }
            });
            // Stays disabled until the handler gets what 2, which blocks repeat code requests
            // during the countdown.
            get_cryp_button.setEnabled(false);
            thread.start();
            dialog = new LoadingDialog(RegisterActivity.this,R.layout.view_tips_show,R.string.smshassend);
        }
        // Only a count that starts at zero shows the tip built above.
        if(timecount == 0){
            dialog.show();
        }

    }

    /**
     * Checks the fields in form order and stops at the first failure with its own tip: username,
     * password (trimmed length 6 to 18), device code, mobile number, SMS code; the real-name field
     * may be empty.
     */
    private void user_reg(){
        String username = username_text.getText().toString();
        String password = password_text.getText().toString();
        String imei = stb_imei_text.getText().toString();
        String mobile = mobile_text.getText().toString();
        String cryp_code = cry_code_text.getText().toString();
        if(username.trim().length()==0){
            dialog = new LoadingDialog(RegisterActivity.this,R.layout.view_tips_show,R.string.inputusername);
            dialog.show();return;
        }
        if(password.trim().length()==0){
            dialog = new LoadingDialog(RegisterActivity.this,R.layout.view_tips_show,R.string.passwordnotnull);
            dialog.show();return;
        }else if(password.trim().length()<6||password.trim().length()>18){
            dialog = new LoadingDialog(RegisterActivity.this,R.layout.view_tips_show,R.string.passwordlenerror);
            dialog.show();return;
        }
        if(imei.trim().length()==0){
            dialog = new LoadingDialog(RegisterActivity.this,R.layout.view_tips_show,R.string.stb_imei_hint);
            dialog.show();return;
        }
        if(mobile.trim().length()==0){
            dialog = new LoadingDialog(RegisterActivity.this,R.layout.view_tips_show,R.string.mobilehint);
            dialog.show();return;
        }
        if(cryp_code.trim().length()==0){
            dialog = new LoadingDialog(RegisterActivity.this,R.layout.view_tips_show,R.string.crycodehint);
            dialog.show();return;
        }
        // Builds a form-encoded body for command 00010: username and real name go through
        // Uri.encode, the password is sent only as its Md5 digest, and the other fields are
        // inserted as typed.
        String postString = "CmdId=00010&username=" + Uri.encode(username) + "&password=" + Globle.Md5(password) +
                "&stb_imei=" + imei + "&mobile=" + mobile + "&cryp_code=" + cryp_code + "&u_name=" + Uri.encode(u_name_text.getText().toString());
        EventBus.getDefault().post(postString,"execapi");
    }



    /**
     * Maps the res code to a tip: 1 shows register_success, 0 usernameexist, 2 imeiunexist, 3
     * cypr_error, 4 stbexist; any other value shows nothing, and a missing res key is caught and
     * only logged.
     */
    @Subcriber(tag = "deal10010")
    private void ondeal10010(JSONObject ret){
        try {
            String res = ret.getString("res");
            if(res.equals("0")){
                dialog = new LoadingDialog(RegisterActivity.this,R.layout.view_tips_show,R.string.usernameexist);
                dialog.show();return;}
            else if(res.equals("2")){
                dialog = new LoadingDialog(RegisterActivity.this,R.layout.view_tips_show,R.string.imeiunexist);
                dialog.show();return;}
            else if(res.equals("3")){
                dialog = new LoadingDialog(RegisterActivity.this,R.layout.view_tips_show,R.string.cypr_error);
                dialog.show();return;}
            else if(res.equals("4")){
                dialog = new LoadingDialog(RegisterActivity.this,R.layout.view_tips_show,R.string.stbexist);
                dialog.show();return;}
            else  if(res.equals("1")){
                dialog = new LoadingDialog(RegisterActivity.this,R.layout.view_tips_show,R.string.register_success);
                dialog.show();return;}
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any post on onfinished closes this screen, whatever the string holds.
     */
    @Subcriber(tag = "onfinished")
    private void onfinished(String str)
    {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pushing the count to 120 makes the countdown loop fail its condition and exit after its
        // current sleep.
        timecount = 120;
        unregisterReceiver(receiver);
        EventBus.getDefault().unregister(this);
    }
    /**
     * Copies the qrcode extra into the device field; it runs on the main thread because the
     * receiver was registered without a handler.
     */
    class QRRecver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            stb_imei_text.setText(intent.getStringExtra("qrcode"));
        }
    }
}
