package com.weldetia.znsj;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.evderen.autoviews.ClearEditText;
import com.evderen.loadingprogress.LoadingDialog;
import com.evderen.utils.Globle;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subcriber;

/**
 * Resets a forgotten password: SMS code as in RegisterActivity, then CmdId 00011.
 */
public class GetPasswordActivity extends Activity implements View.OnClickListener {

    private ClearEditText mobile_text = null;
    private ClearEditText cry_code_text = null;
    private ClearEditText password_text = null;
    private ClearEditText password_confirm_text = null;
    private Button get_cryp_button = null;
    private Button submit_button = null;
    private LoadingDialog dialog = null;
    /**
     * Runs on the main thread; the countdown thread only sends messages. what 1 shows the seconds
     * left. what 2 re-enables the button and clears thread, so the next reply starts a new
     * countdown.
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
                thread = null;
            }
            super.handleMessage(msg);
        }
    };
    private Thread thread = null;
    private int timecount  = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_get_password);
        mobile_text = findViewById(R.id.id_getpwd_mobile);
        cry_code_text = findViewById(R.id.id_getpwd_identify);
        password_text = findViewById(R.id.id_getpwd_pwd);
        password_confirm_text = findViewById(R.id.id_getpwd_pwd_confirm);
        get_cryp_button = findViewById(R.id.id_getpwd_crycode_button);
        submit_button = findViewById(R.id.id_getpwd_button);
        get_cryp_button.setOnClickListener(this);
        submit_button.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.id_getpwd_crycode_button) {
            get_cryp_code();
        } else if (view.getId() == R.id.id_getpwd_button) {
            reset_pwd();
        }
    }

    /**
     * Only an all-blank number is rejected; the untrimmed text is appended to Globle.smsurl.
     */
    private void get_cryp_code(){
        String mobileStr = mobile_text.getText().toString();
        if (mobileStr.trim().length()==0){
            dialog = new LoadingDialog(this,R.layout.view_tips_show,R.string.mobilehint);
            dialog.show();
            return;
        }
        EventBus.getDefault().post(Globle.smsurl + mobileStr,"execsms");
    }

    @Subcriber(tag = "execsmsres")
    private void ongetsmsres(String result)
    {
        // The reply is the number of seconds already elapsed, and a non-numeric reply throws here.
        // A reply of 30 makes the first tick show 89s.
        timecount = Integer.parseInt(result);
        // Only one countdown thread runs at a time; a reply while it runs only moves timecount.
        if (null == thread) {
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Ticks once a second up to 120, and the last tick sends 2.
                    while (timecount<120){
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        Message msg = new Message();
                        timecount+=1;
                        msg.what = timecount == 120 ? 2 : 1;
                        handler.sendMessage(msg);
                    }
                }
            });
            get_cryp_button.setEnabled(false);
            thread.start();
            dialog = new LoadingDialog(this,R.layout.view_tips_show,R.string.smshassend);
        }
        // The sent tip is shown only when the reply is 0.
        if(timecount == 0){
            dialog.show();
        }
    }

    /**
     * The first failing check decides the tip. The 6 to 18 length is judged on the trimmed
     * password, but the untrimmed one is hashed and sent. The confirmation must match exactly.
     */
    private void reset_pwd(){
        String mobile = mobile_text.getText().toString();
        String cryp_code = cry_code_text.getText().toString();
        String password = password_text.getText().toString();
        int tip = 0;
        if(mobile.trim().length()==0){
            tip = R.string.mobilehint;
        }else if(cryp_code.trim().length()==0){
            tip = R.string.crycodehint;
        }else if(password.trim().length()==0){
            tip = R.string.passwordnotnull;
        }else if(password.trim().length()<6||password.trim().length()>18){
            tip = R.string.passwordlenerror;
        }else if(!password.equals(password_confirm_text.getText().toString())){
            tip = R.string.newpwdnotequal;
        }
        if(tip != 0){
            dialog = new LoadingDialog(this,R.layout.view_tips_show,tip);
            dialog.show();return;
        }
        // Only the MD5 of the password goes to the server.
        String postString = "CmdId=00011&mobile=" + mobile + "&cryp_code=" + cryp_code + "&password=" + Globle.Md5(password);
        EventBus.getDefault().post(postString,"execapi");
    }

    @Subcriber(tag = "deal10011")
    private void ondeal10011(JSONObject ret){
        try {
            String res = ret.getString("res");
            // res "1" means success, "0" an unknown number, and anything else a wrong code.
            int tip = res.equals("1") ? R.string.getpwd_success
                    : res.equals("0") ? R.string.getpwd_mobile_unknown : R.string.cypr_error;
            dialog = new LoadingDialog(this,R.layout.view_tips_show,tip);
            dialog.show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any post on onfinished closes this screen while it is registered.
     */
    @Subcriber(tag = "onfinished")
    private void onfinished(String str)
    {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the countdown loop after its current sleep, so the thread stops within about a
        // second.
        timecount = 120;
        EventBus.getDefault().unregister(this);
    }
}
