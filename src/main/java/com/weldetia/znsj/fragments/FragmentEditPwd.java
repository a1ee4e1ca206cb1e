/*
 * Changes the logged-in user's password. onClick checks the three fields in order and stops at the
 * first failure with a tip dialog: the old password is empty, the new password is empty, new and
 * confirm differ, or the trimmed length is outside 6 to 18. If all checks pass, it sends command
 * 00009 with the hashed new and old passwords and shows a loading dialog. The reply on "deal10009"
 * shows a success or error tip, and a "res" of "1" also posts "0" on "setfragment".
 */
package com.weldetia.znsj.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.evderen.autoviews.ClearEditText;
import com.evderen.loadingprogress.LoadingDialog;
import com.evderen.utils.Globle;
import com.weldetia.znsj.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subcriber;

public class FragmentEditPwd  extends Fragment implements View.OnClickListener{
	
	private ClearEditText oldpwdEdit = null;
	private ClearEditText newPwdEdit = null;
	private ClearEditText confirmPwdEdit = null;
	/**
	 * Replaced by each tip or loading dialog. ondeal10009 dismisses whichever one onClick left
	 * here, so the field is null until onClick has run.
	 */
	private LoadingDialog dialog = null;
	private String PREFS_NAME = "com.evderen.znsj";
	private SharedPreferences sp = null;
	private String user_id = "";
	private String username = "";
	private Button okButton = null;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		EventBus.getDefault().register(this);
		sp = this.getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		user_id = sp.getString("user_id", "");
        View view = inflater.inflate(R.layout.fragment_chenge_pwd, container,false);
		oldpwdEdit = view.findViewById(R.id.id_oldpwd);
		newPwdEdit = view.findViewById(R.id.id_newpwd);
		confirmPwdEdit = view.findViewById(R.id.id_confirmpwd);
		okButton = view.findViewById(R.id.button_editpwd);
		okButton.setOnClickListener(this);
	    // The fields are emptied each time the view is created, so no text is carried over from an
	    // earlier visit.
	    clearDatas();
	    return view;
	}

	public void clearDatas(){
		oldpwdEdit.setText("");
		newPwdEdit.setText("");
		confirmPwdEdit.setText("");
	}

	@Override
	public void onClick(View view) {
         if(oldpwdEdit.getText().toString().equals("")){
        	 dialog = new LoadingDialog(this.getActivity(),R.layout.view_tips_show,R.string.oldpwdnull);
        	 dialog.show();
        	 return;
         }
         if(newPwdEdit.getText().toString().equals("")){
        	 dialog = new LoadingDialog(this.getActivity(),R.layout.view_tips_show,R.string.newpwdnull);
        	 dialog.show();
        	 return;
         }
         // Equality is tested on untrimmed text while length is tested on trimmed text, so a
         // trailing space on both fields passes and is then dropped.
         if(!newPwdEdit.getText().toString().equals(confirmPwdEdit.getText().toString())){
        	 dialog = new LoadingDialog(this.getActivity(),R.layout.view_tips_show,R.string.newpwdnotequal);
        	 dialog.show();
        	 return;
         }
         String confirm = confirmPwdEdit.getText().toString().trim();
         // "12345" fails with 5 characters, "123456" passes with 6, and any 19-character value
         // fails.
         if(confirm.length() < 6 || confirm.length() > 18 ){
        	 dialog = new LoadingDialog(this.getActivity(),R.layout.view_tips_show,R.string.pwdlenerror);
        	 dialog.show();
        	 return;
         }
		 String new_md5 = Globle.Md5(confirm);
		 // The old password is hashed as typed, without trimming, while the new one is the trimmed
		 // confirm value.
		 String old_md5 = Globle.Md5(oldpwdEdit.getText().toString());
		 String cmd = "CmdId=00009&user_id="+user_id+"&password="+new_md5+"&prepassword="+old_md5;
		 EventBus.getDefault().post(cmd,"execapi");
		 dialog = new LoadingDialog(this.getActivity(),R.layout.view_tips_loading);
		 dialog.show();
	}
	
	@Subcriber(tag = "deal10009")
	private void ondeal10009(JSONObject data){
		dialog.dismiss();
		String res = "";
		try {
			 // A reply without "res" leaves it empty, which leads to the error tip.
			 res = data.getString("res");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if(res.equals("1")){
			dialog = new LoadingDialog(this.getActivity(),R.layout.view_tips_show,R.string.pwdeditok);
			dialog.show();
			EventBus.getDefault().post("0","setfragment");
		}else{
			dialog = new LoadingDialog(this.getActivity(),R.layout.view_tips_show,R.string.pwdediterror);
			dialog.show();
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

}
