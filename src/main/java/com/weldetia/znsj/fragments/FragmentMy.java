/*
 * Shows the logged-in user's account details and offers password change, logout and the privacy
 * policy. On creation it reads username and user_id from shared preferences and posts a details
 * request on execapi; ondeal10008 fills the three text views from the reply. Logout, after
 * confirmation, unbinds the push accounts, posts a logout command and removes user_id from
 * preferences. ondeal10037 then posts "0" on setfragment.
 */
package com.weldetia.znsj.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.evderen.loadingprogress.LoadingDialog;
import com.weldetia.znsj.PrivacyPolicyActivity;
import com.weldetia.znsj.R;
import com.xiaomi.mipush.sdk.MiPushClient;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subcriber;

public class FragmentMy extends Fragment implements View.OnClickListener {

    private TextView usernameText = null;
    private TextView u_nameText   = null;
    private TextView mobileText   = null;

    private  LoadingDialog dialog=null;

    private  String  PREFS_NAME = "com.evderen.znsj";
    private  SharedPreferences sp=null;

    private  String  user_id="";
    private  String  username="";

    private  Button  pwdButton=null;
    private  Button  loginoutButton=null;
    private  TextView privacyButton;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        EventBus.getDefault().register(this);

        sp=this.getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // Both default to empty when not stored; user_id goes into the details request and
        // username into the MiPush unbind.
        username=sp.getString("username","");
        user_id=sp.getString("user_id","");

        dialog = new LoadingDialog(this.getActivity(), R.layout.view_tips_loading);

        View    view = inflater.inflate(R.layout.fragment_my, container, false);
        usernameText = view.findViewById(R.id.id_user_name);
        u_nameText   = view.findViewById(R.id.id_u_name);
        mobileText   = view.findViewById(R.id.id_mobile);

        pwdButton    = view.findViewById(R.id.button_editpwd);
        pwdButton.setOnClickListener(this);

        loginoutButton= view.findViewById(R.id.button_exit);
        loginoutButton.setOnClickListener(this);

        privacyButton= view.findViewById(R.id.button_privacy);
        privacyButton.setOnClickListener(this);

        requestDatas();
        return   view;
    }

    public void requestDatas(){

        String cmd="CmdId=00008&user_id="+user_id;

        EventBus.getDefault().post(cmd, "execapi");

    }

    @Subcriber(tag = "deal10008")
    private void ondeal10008(JSONObject jobject) {

        // These defaults stay for any key the reply lacks. Keys are read in order, so if username
        // is missing, u_name is still set while username and phone stay empty.
        String  userName="";
        String  phone="";
        String  u_name="";

        try {
            u_name = jobject.getString("u_name");
            userName = jobject.getString("username");
            phone = jobject.getString("phone");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        usernameText.setText(userName);
        u_nameText.setText(u_name);
        mobileText.setText(phone);
    }


    @Subcriber(tag = "deal10037")
    private void ondeal10037(JSONObject jobject) {

     // The reply's content is not examined; any reply switches the screen.
     EventBus.getDefault().post("0","setfragment");
    }


    @Override
    public void onClick(View v)
    {
        int id=v.getId();

        if(id==R.id.button_editpwd){
            // Password change is another screen, chosen by posting "11".
            EventBus.getDefault().post("11","setfragment");
        }
        else if(id==R.id.button_exit){
            AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
            builder.setMessage("确认退出吗？");
            builder.setTitle("提示");
            builder.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    SharedPreferences.Editor editor=sp.edit();
                    // The push accounts are unbound before user_id is removed from preferences.
                    MiPushClient.unsetUserAccount(getActivity(),username,null);

                    JPushInterface.setAlias(getActivity(),"", null);

                    // user_id is read for the command before the editor removes it below;
                    // reversing the order would send an empty id.
                    String cmd="CmdId=00037&user_id="+sp.getString("user_id","");
                    EventBus.getDefault().post(cmd, "execapi");



                    editor.remove("user_id");
                    // commit writes synchronously, so user_id is gone from preferences by the time
                    // this handler returns.
                    editor.commit();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.negtive), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });



            builder.create().show();
        }else if(id==R.id.button_privacy){
            startActivity(new Intent(getActivity(),PrivacyPolicyActivity.class));
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Replies such as deal10037 keep reaching this fragment until it is destroyed.
        EventBus.getDefault().unregister(this);
    }
}
