/*
 * Shows a device's settings screen and edits it: six switches, the overspeed and battery-voltage
 * values, and a shake level. Every change is posted as a query-style string on the EventBus tag
 * "execapi". Most of the deal-tagged handlers only call requestDatas, which asks for the
 * configuration again; ondeal10019 writes the fetched values into the fields and widgets. The
 * cut-off switch first asks for a password. Both the cut-off switch and the shake level then show
 * a loading dialog and poll the configuration every 1300 ms, up to five times, and the dialog
 * closes once a reply shows the requested state. isPwdShow, checktime, checkShakeLevelString,
 * isCutOff and dialog are the shared state that links these steps.
 */
package com.weldetia.znsj.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.evderen.loadingprogress.LoadingDialog;
import com.evderen.utils.Globle;
import com.weldetia.znsj.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subcriber;

public class FragmentSettings extends Fragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
	
	/**
	 * Device id from the "stb_id" argument; it is put into every command string this fragment
	 * posts.
	 */
	private String stb_id= "";
	private Switch switch_cutoff = null;
	private Switch switch_shack_alarm = null;
	private Switch switch_speed_alarm = null;
	private Switch switch_cutoff_alarm = null;
	private Switch switch_fence_alarm = null;
	private Switch switch_acc_alarm = null;
	private EditText PwdText = null;
	private EditText SpeedText = null;
	private EditText BattaryText = null;
	private String overspeed = "";
	private String shakealarm  = "";
	private String overspeedalarm = "";
	private String cutoffalarm = "";
	private String ecalarm = "";
	private String cutoil = "";
	private String cutele = "";
	private String battary_levels = "";
	private String acc_alarm = "";
	private String shakelevel = "";
	private TextView speedTextview = null;
	private TextView battaryTextview = null;
	private TextView shakeLevelTextView = null;
	/**
	 * requestDatas sets this to false and ondeal10019 sets it back to true at its end. While it is
	 * false, programmatic changes to the cut-off switch do not open the password dialog; only a
	 * toggle made while it is true does.
	 */
	private boolean isPwdShow = true;
	private String PREFS_NAME = "com.evderen.znsj";
	private SharedPreferences sp = null;
	/**
	 * Cut-off state last requested in cutoffSetting; ondeal10019 compares it with the reported
	 * cutoil to decide when to close the loading dialog.
	 */
	private boolean isCutOff = false;
	private LoadingDialog dialog = null;
	private Thread checkThread = null;
	/**
	 * Polling round counter. It is volatile because the polling thread increments it while the
	 * main code resets it to 0 or sets it to 8 to end the loop.
	 */
	private volatile int checktime = 0;
	private LinearLayout setspeed = null;
	private LinearLayout setbattary = null;
	private LinearLayout setShakeLevel = null;
	/**
	 * Choice labels; position 0 to 4 in the list becomes level 1 to 5 in onClick.
	 */
	private String[] items = {"1级","2级","3级","4级","5级"};
	/**
	 * Shake level still awaiting confirmation as text, "1" to "5", or "" when none is awaited.
	 */
	private String checkShakeLevelString = "";
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Registered on every view creation, so all the @Subcriber methods below receive events
		// from this point on, until onDestroyView unregisters.
		EventBus.getDefault().register(this);
		sp = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		View view = inflater.inflate(R.layout.fragment_settings,container, false);
		stb_id = getArguments().getString("stb_id", "");
		switch_cutoff = view.findViewById(R.id.id_switch_cutoff);
		switch_cutoff.setOnCheckedChangeListener(this);
		switch_shack_alarm = view.findViewById(R.id.id_switch_shack_alarm);
		switch_shack_alarm.setOnCheckedChangeListener(this);
		switch_speed_alarm = view.findViewById(R.id.id_switch_speed_alarm);
		switch_speed_alarm.setOnCheckedChangeListener(this);
		switch_cutoff_alarm = view.findViewById(R.id.id_switch_cutoff_alarm);
		switch_cutoff_alarm.setOnCheckedChangeListener(this);
		switch_fence_alarm = view.findViewById(R.id.id_switch_fence_alarm);
		switch_fence_alarm.setOnCheckedChangeListener(this);
		switch_acc_alarm = view.findViewById(R.id.id_switch_acc_alarm);
		switch_acc_alarm.setOnCheckedChangeListener(this);
		
		speedTextview = view.findViewById(R.id.id_speed);
		battaryTextview = view.findViewById(R.id.id_battary);

		setspeed = view.findViewById(R.id.id_set_speed);
		setspeed.setOnClickListener(this);

		setShakeLevel = view.findViewById(R.id.set_shake_level);
		setShakeLevel.setOnClickListener(this);

		setbattary = view.findViewById(R.id.set_battary);
		setbattary.setOnClickListener(this);
		shakeLevelTextView = view.findViewById(R.id.id_shake_level);
		// Fetches the current configuration so that ondeal10019 can fill the widgets.
		requestDatas();
		return view;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		int checkID = buttonView.getId();
		// Every view that registers this listener in onCreateView is a Switch, so the cast holds.
		Switch switchRe = (Switch)buttonView;
		if (checkID == R.id.id_switch_cutoff) {
			//断油电
			if (isPwdShow) {
				// By now the switch already shows the new state, and isChecked is the requested
				// state, which the positive button passes to cutoffSetting together with the typed
				// text.
				PwdText = new EditText(getActivity());
				PwdText.setTransformationMethod(PasswordTransformationMethod.getInstance());
				new AlertDialog.Builder(getActivity()).setTitle(getResources().getString(R.string.inputpwdint))
						.setIcon(
								android.R.drawable.ic_dialog_info).setView(
							PwdText).setPositiveButton(getResources().getString(R.string.confirm),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								//输入完密码
								cutoffSetting(PwdText.getText().toString(), isChecked);
							}
						})

						.setNegativeButton(getResources().getString(R.string.negtive), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Cancelled: the refresh puts the switch back to the server's state.
								requestDatas();
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								// Back or a touch outside the dialog takes this path, so the
								// switch is also reset when the dialog is dismissed without a
								// button.
								requestDatas();
							}
						}).show();
			}
		} else if (checkID == R.id.id_switch_shack_alarm) {
			//震动报警开关
			String shake = "0";
			// Each alarm switch sends "1" when on and "0" when off, under its own CmdId: 00023
			// shake, 00024 overspeed, 00025 cut-off alarm, 00026 fence, 00033 ACC.
			if (isChecked) {
				shake = "1";
			} else {
				shake = "0";
			}
			// user_id is read from the preferences on each change, and is "" if it was never
			// stored.
			String data = "CmdId=00023&stb_id="+stb_id+"&user_id="+sp.getString("user_id","")+"&shake="+shake;
			EventBus.getDefault().post(data,"execapi");
		} else if (checkID == R.id.id_switch_speed_alarm) {
			//超速报警
			String speed = "0";
			if (isChecked) {
				speed = "1";
			} else {
				speed = "0";
			}
			String data = "CmdId=00024&stb_id="+stb_id+"&user_id="+sp.getString("user_id","")+"&over="+speed;
			EventBus.getDefault().post(data,"execapi");
		} else if (checkID == R.id.id_switch_cutoff_alarm) {
			//断油电报警
			String cutoff_alarm = "0";
			if (isChecked) {
				cutoff_alarm = "1";
			} else {
				cutoff_alarm = "0";
			}
			String data = "CmdId=00025&stb_id="+stb_id+"&user_id="+sp.getString("user_id","")+"&cutoffalarm="+cutoff_alarm;
			EventBus.getDefault().post(data,"execapi");
		} else if (checkID == R.id.id_switch_fence_alarm) {
			//围栏报警
			String fence_alarm = "0";
			if (isChecked) {
				fence_alarm = "1";
			} else {
				fence_alarm = "0";
			}
			String data = "CmdId=00026&stb_id="+stb_id+"&user_id="+sp.getString("user_id","")+"&fencealarm="+fence_alarm;
			EventBus.getDefault().post(data,"execapi");
		} else if (checkID == R.id.id_switch_acc_alarm) {
			//acc报警
			String accalarm = "0";
			if (isChecked) {
				accalarm = "1";
			} else {
				accalarm = "0";
			}
			String data = "CmdId=00033&stb_id="+stb_id+"&user_id="+sp.getString("user_id","")+"&accalarm="+accalarm;
			EventBus.getDefault().post(data,"execapi");
		}
		// Runs for every switch, whether the user or a refresh changed it, so the track image
		// always follows the checked state.
		if (isChecked) {
			switchRe.setTrackResource(R.mipmap.switch_press);
		} else {
			switchRe.setTrackResource(R.mipmap.switch_normal);
		}
	}

	@Subcriber(tag="deal10019")
	private void ondeal10019(JSONObject jsonObject) {
		//终端配置初始化数据
		try {
			// A JSONException stops reading at the first missing field. Fields read before it keep
			// their new values, later ones keep their previous values, and the widgets below are
			// still updated.
			overspeed = jsonObject.getString("overspeed");
			shakealarm = jsonObject.getString("shakealarm");
			overspeedalarm = jsonObject.getString("overspeedalarm");
			cutoffalarm = jsonObject.getString("cutoffalarm");
			ecalarm = jsonObject.getString("ecalarm");
			cutoil = jsonObject.getString("cutoil");
			cutele = jsonObject.getString("cutele");
			// String concatenation accepts any value type, so a number 1 becomes "1" for the
			// equals("1") check below.
			acc_alarm = ""+jsonObject.get("acc_alarm");
			battary_levels = jsonObject.getString("battary_levels");
			shakelevel = jsonObject.getString("shakelevel");

		} catch (JSONException e) {
			e.printStackTrace();
		}
		// A match with the level asked for in setShakeLevel ends the poll: checktime 8 is past the
		// loop limit of 5, so the polling thread exits after its current sleep. The level is then
		// no longer awaited.
		if (checkShakeLevelString.equals(shakelevel)) {
			//更改震动灵敏度成功
			shakeLevelTextView.setText(shakelevel+"级");
			dialog.dismiss();
			checktime = 8;
			checkShakeLevelString = "";
		}
		shakeLevelTextView.setText(shakelevel+"级");
		speedTextview.setText(overspeed +" km/h");
		battaryTextview.setText(battary_levels+" V");
		// Example: after a request to cut off (isCutOff true), cutoil "1" closes the dialog, while
		// cutoil "0" leaves it open so polling goes on.
		if (cutoil.equals("1")) {
			// isPwdShow is false during a refresh, so the onCheckedChanged call this may trigger
			// does not ask for a password.
			switch_cutoff.setChecked(true);
			// The loading dialog closes only when the reported cutoil state matches the state that
			// was requested in cutoffSetting, and no shake level is awaited.
			if (isCutOff && checkShakeLevelString.equals("")) {
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		} else {
			switch_cutoff.setChecked(false);
			if (!isCutOff && checkShakeLevelString.equals("")) {
				if (dialog != null) {
					dialog.dismiss();
				}
			}
		}
		if (shakealarm.equals("1")) {
			switch_shack_alarm.setChecked(true);
		} else {
			switch_shack_alarm.setChecked(false);
		}

		if (overspeedalarm.equals("1")) {
			switch_speed_alarm.setChecked(true);
		} else {
			switch_speed_alarm.setChecked(false);
		}

		if (cutoffalarm.equals("1")) {
			switch_cutoff_alarm.setChecked(true);
		} else {
			switch_cutoff_alarm.setChecked(false);
		}

		if (ecalarm.equals("1")) {
			switch_fence_alarm.setChecked(true);
		} else {
			switch_fence_alarm.setChecked(false);
		}

		if (acc_alarm.equals("1")) {
			switch_acc_alarm.setChecked(true);
		} else {
			switch_acc_alarm.setChecked(false);
		}
		// The password dialog is re-enabled only after every switch has been set from the reply.
		isPwdShow = true;
	}

	private void requestDatas() {
		// Cleared before posting, so switch updates made by the reply handler are told apart from
		// user toggles.
		isPwdShow = false;
		String data = "CmdId=00019&stb_id="+stb_id;
		EventBus.getDefault().post(data,"execapi");
	}

	private void cutoffSetting(String pwd,boolean status) {
		//断油电设置
		String password = Globle.Md5(pwd);
		isCutOff = status;
		checktime = 0;
		String cutOffStatus = "0";
		if (isCutOff) {
			cutOffStatus = "1";
		} else  {
			cutOffStatus = "0";
		}
		String data = "CmdId=00020&stb_id="+stb_id+"&password="+password+"&iscutoff="+cutOffStatus+"&user_id="+sp.getString("user_id","");
		EventBus.getDefault().post(data,"execapi");
		// The dialog stays open until a matching reply arrives, a failure reply comes in, or
		// polling ends.
		dialog = new LoadingDialog(getActivity(), R.layout.view_tips_loading);
		dialog.show();
		// Built but not started here; ondeal10020 starts it once the reply's res is "1". Each
		// round sleeps 1300 ms, increments checktime and posts checksetting. Starting from 0 that
		// gives five rounds, about 6.5 s, before the dialog is dismissed whether or not the state
		// was confirmed.
		checkThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (checktime < 5) {
					try {
						Thread.sleep(1300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// If a handler set checktime to 8 during the sleep, this line makes it 9, one
					// more checksetting is posted, and the loop then ends.
					checktime++;
					EventBus.getDefault().post("checksetting", "checksetting");
				}
				dialog.dismiss();
			}
		});
	}

	/**
	 * Bridges the polling thread to requestDatas through the EventBus.
	 */
	@Subcriber(tag="checksetting")
	private void checksetting(String arg) {
		requestDatas();
	}


	@Subcriber(tag="deal10020")
	private void ondeal10020(JSONObject jsonObject) {
		String res = "";
		try {
			res = jsonObject.getString("res");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Any res other than "1", including "" when the field is missing, counts as failure: the
		// refresh resets the switch, and the loading dialog is replaced by the password-error tip.
		if (res.equals("1")) {
			checkThread.start();
		} else {
			requestDatas();
			dialog.dismiss();
			dialog = new LoadingDialog(getActivity(), R.layout.view_tips_show,R.string.pwderror);
			dialog.show();
		}
	}

	@Override
	public void onClick(View v) {
		int check_id = v.getId();
		if (check_id == R.id.id_set_speed) {
			//设置超速
			SpeedText = new EditText(getActivity());
			// Number keyboard, prefilled with the current overspeed; the text is sent exactly as
			// typed.
			SpeedText.setInputType(InputType.TYPE_CLASS_NUMBER);
			SpeedText.setText(overspeed);
			new AlertDialog.Builder(getActivity()).setTitle(getResources().getString(R.string.inputspeedalarm))
					.setIcon(
							android.R.drawable.ic_dialog_info).setView(
					SpeedText).setPositiveButton(getResources().getString(R.string.confirm),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							String data = "CmdId=00021&stb_id="+stb_id+"&user_id="+sp.getString("user_id","")+"&overspeed="+SpeedText.getText().toString();
							EventBus.getDefault().post(data,"execapi");
						}
					}).setNegativeButton(getResources().getString(R.string.negtive), null).show();
		} else if (check_id == R.id.set_battary) {
			//设置电池告警
			BattaryText = new EditText(getActivity());
			BattaryText.setInputType(InputType.TYPE_CLASS_NUMBER);
			// Prefilled with the current battery level; confirming posts CmdId 00022, and its
			// reply triggers a refresh.
			BattaryText.setText(battary_levels);
			new AlertDialog.Builder(getActivity()).setTitle(getResources().getString(R.string.inputv))
					.setIcon(
							android.R.drawable.ic_dialog_info).setView(
					BattaryText).setPositiveButton(getResources().getString(R.string.confirm),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							String data = "CmdId=00022&stb_id="+stb_id+"&user_id="+sp.getString("user_id","")+"&v="+BattaryText.getText().toString();
							EventBus.getDefault().post(data,"execapi");
						}
					}).setNegativeButton(getResources().getString(R.string.negtive), null).show();
		} else if (check_id == R.id.set_shake_level) {
			//设置震动灵敏度
			new AlertDialog.Builder(getActivity()).setTitle("震动级别").setIcon(
					android.R.drawable.ic_dialog_info).setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// which is 0-based. For example, the third row "3级" gives 2 + 1 = 3.
					setShakeLevel(which+1);
				}
			}).create().show();
		}
	}

	private void setShakeLevel(int levels) {
		//设置震动灵敏度
		checkShakeLevelString = ""+levels;
		String data = "CmdId=00034&stb_id="+stb_id+"&user_id="+sp.getString("user_id","")+"&shakelevel="+levels;
		EventBus.getDefault().post(data,"execapi");
		dialog = new LoadingDialog(getActivity(), R.layout.view_tips_loading);
		dialog.show();
		// Unlike the cut-off flow, no password reply is awaited, so polling starts right away.
		checktime = 0;
		checkThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (checktime < 5) {
					try {
						Thread.sleep(1300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					checktime++;
					EventBus.getDefault().post("checksetting", "checksetting");
				}
				dialog.dismiss();
			}
		});
		checkThread.start();
	}

	/**
	 * Replies to every setting command trigger a refresh, so the screen shows what the device
	 * reports rather than what was entered.
	 */
	@Subcriber(tag = "deal10021")
	private void ondeal10021(JSONObject jsonObject) {
		requestDatas();
	}

	@Subcriber(tag = "deal10022")
	private void ondeal10022(JSONObject jsonObject) {
		requestDatas();
	}

	@Subcriber(tag = "deal10023")
	private void ondeal10023(JSONObject jsonObject) {
		requestDatas();
	}

	@Subcriber(tag = "deal10024")
	private void ondeal10024(JSONObject jsonObject) {
		requestDatas();
	}

	@Subcriber(tag = "deal10025")
	private void ondeal10025(JSONObject jsonObject) {
		requestDatas();
	}

	@Subcriber(tag = "deal10026")
	private void ondeal10026(JSONObject jsonObject) {
		requestDatas();
	}

	@Subcriber(tag = "deal10033")
	private void ondeal10033(JSONObject jsonObject) {
		requestDatas();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Pairs with the register call in onCreateView, so no handler writes to the views after
		// they are destroyed.
		EventBus.getDefault().unregister(this);
	}
}
