/*
 * Login screen: it fills the fields from saved preferences, posts a login request on the EventBus
 * when the login button is pressed, and handles the reply tagged "deal10001". On success it picks
 * a push service from the EMUI system property, saves the user state and opens MainActivity. The
 * register and password-recovery buttons open their own activities. Registering with the EventBus
 * in init is paired with unregistering in onDestroy.
 */
package com.weldetia.znsj;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.evderen.autoviews.ClearEditText;
import com.evderen.loadingprogress.LoadingDialog;
import com.evderen.utils.Globle;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subcriber;

public class LoginActivity extends Activity implements OnClickListener {
	private String cmdurl = "";
	private String username = "";
	private String password = "";
	private ClearEditText usernameEditText = null;
	private ClearEditText passwordEditText = null;
	private TextView versionTextView = null;
	private CheckBox savePWDCheckBox = null;
	private Button getPwdButton = null;
	private Button loginButton = null;
	private Button registerButton = null;
	private LoadingDialog dialog = null;
	private Intent intent = null;
	/**
	 * Preferences file holding username, password (as a digest), user_id, ishuawei and islogin.
	 */
	private String PREFS_NAME = "com.evderen.znsj";
	private SharedPreferences sp = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);
		// 获得sp对象
		sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// Runs after setContentView and after sp is set, because init looks up views and reads
		// saved values.
		init();
	}

	private void init() {
		// Registration lets deal10001 receive its tagged event; it stays registered until
		// onDestroy.
		EventBus.getDefault().register(this);
		dialog = new LoadingDialog(this, R.layout.view_tips_loading2);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		usernameEditText = findViewById(R.id.usernameEdittext);
		passwordEditText = findViewById(R.id.passwordEdittext);
		savePWDCheckBox = findViewById(R.id.checkBox);
		getPwdButton = findViewById(R.id.getpwdbutton);
		loginButton = findViewById(R.id.loginbutton);
		registerButton = findViewById(R.id.rigisterbutton);
		getPwdButton.setOnClickListener(this);
		loginButton.setOnClickListener(this);
		registerButton.setOnClickListener(this);
		versionTextView = findViewById(R.id.v_sn);
		versionTextView.setText(getAppInfo());
		usernameEditText.setText(sp.getString("username", ""));
		passwordEditText.setText(sp.getString("password", ""));
		// The box starts ticked only when a non-empty password digest is stored.
		if (sp.getString("password", "").length() > 0) {
			savePWDCheckBox.setChecked(true);
		} else {
			savePWDCheckBox.setChecked(false);
		}

	}

	/**
	 * For example, versionName "2.3" gives "v 2.3  ", and any lookup failure gives null.
	 */
	private String getAppInfo() {
		try {
			String pkName = this.getPackageName();
			String versionName = this.getPackageManager().getPackageInfo(pkName,
					0).versionName;
			return "v " + versionName + "  ";
		} catch (Exception e) {
			return null;
		}
	}

	@Subcriber(tag = "deal10001")
	private void deal10001(JSONObject jobj) {// 登录信息处理（包括小米推送信息）
		// Closing the loading dialog first means it closes on both success and failure replies.
		dialog.dismiss();
		String emui = getProperty("ro.build.version.emui", "");
		try {
			// Only res "1" counts as success; a missing key throws JSONException, which is caught
			// below.
			if(jobj.getString("res").equals("1")){
				Editor edit = sp.edit();
				// Any property value other than "unknown" takes this branch, including the empty
				// default returned when the reflective lookup fails.
				if (!emui.equals("unknown")) {
					edit.putString("ishuawei", "1");
					MiPushClient.unsetUserAccount(this, username.trim(), null); // 如果是华为取消小米推送  
				} else {
					// 小米和MiPush 推送
					MiPushClient.setUserAccount(this, username.trim(), null);
					// 极光的推送
					JPushInterface.setAlias(this, username.trim(), null);
					edit.putString("ishuawei", "0");
				}
				edit.putString("user_id", jobj.getString("user_id"));
				edit.putString("username", usernameEditText.getText()
						.toString().trim());
				// The stored digest refills the password field on the next launch, where onClick
				// recognises it.
				if (savePWDCheckBox.isChecked()) {
					// The MD5 digest that was sent, not the password itself.
					edit.putString("password", password);
				} else {
					edit.putString("password", "");
				}
				edit.putString("islogin", "1");
				// commit writes synchronously, so islogin and user_id are saved before
				// MainActivity starts.
				edit.commit();
				intent = new Intent(this, MainActivity.class);
				startActivity(intent);
				finish();
			}else {
				dialog = new LoadingDialog(this, R.layout.view_tips_show,
						R.string.pwderrorhint);
				dialog.show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	// ------------------------------------------ 判断是否华为系统
	public static String getProperty(String key, String defaultValue) {
		// defaultValue is returned only when the reflective call throws.
		String value = defaultValue;
		try {
			// SystemProperties is not in the public SDK, so it is reached by reflection; the
			// static get ignores the receiver passed to invoke.
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getMethod("get", String.class, String.class);
			// "unknown" is passed as the default, so an absent property yields "unknown" rather
			// than defaultValue.
			value = (String) (get.invoke(c, key, "unknown"));
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Throwable e) {
		}
		return value;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.loginbutton:
			username = usernameEditText.getText().toString().trim();
			password = passwordEditText.getText().toString().trim();
			// A remembered password fills the field as its 32-character digest, which is sent as it is.
			if (password.length() != 32 || !password.equals(sp.getString("password", ""))) password = Globle.Md5(password);
			// Only the username is URL-encoded; the password part is the digest string.
			String paramsString = "CmdId=00001&username=" + Uri.encode(username)
					+ "&password=" + password;
			// The subscriber to the "execapi" tag handles this request; deal10001 handles the
			// reply.
			EventBus.getDefault().post(paramsString, "execapi");
			dialog.show();
			break;
		case R.id.rigisterbutton:
			intent = new Intent(LoginActivity.this, RegisterActivity.class);
			startActivity(intent);
			break;
		case R.id.getpwdbutton:
			intent = new Intent(LoginActivity.this, GetPasswordActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
}
