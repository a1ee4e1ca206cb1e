/*
 * Hosts the app's main screen: a single container swaps among a fixed list of fragments, driven by
 * bottom-bar clicks and by string indexes posted on the EventBus "setfragment" tag. Device data
 * arrives on bus tags as JSON; the chosen device is kept in current_stb_obj and copied into each
 * fragment's arguments when that fragment is opened. A stored user_id separates guests from
 * logged-in users, and it decides which fragments may open and which requests go out on the
 * "execapi" tag. One second after creation a version check runs, and a Huawei Mobile Services
 * client is connected so a push token can be requested. On first launch a guest must accept a
 * privacy dialog.
 */
package com.weldetia.znsj;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.evderen.loadingprogress.LoadingDialog;
import com.evderen.utils.Globle;
import com.evderen.utils.Gps;
import com.evderen.utils.UpdataService;
import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.support.api.client.PendingResult;
import com.huawei.hms.support.api.client.ResultCallback;
import com.huawei.hms.support.api.hwid.HuaweiId;
import com.huawei.hms.support.api.hwid.HuaweiIdSignInOptions;
import com.huawei.hms.support.api.push.HuaweiPush;
import com.huawei.hms.support.api.push.TokenResult;
import com.weldetia.znsj.fragments.FragmentAlarms;
import com.weldetia.znsj.fragments.FragmentAllStbs;
import com.weldetia.znsj.fragments.FragmentAllStbsAMap;
import com.weldetia.znsj.fragments.FragmentCheckError;
import com.weldetia.znsj.fragments.FragmentComputerfind;
import com.weldetia.znsj.fragments.FragmentEditPwd;
import com.weldetia.znsj.fragments.FragmentFences;
import com.weldetia.znsj.fragments.FragmentFencesAddAMap;
import com.weldetia.znsj.fragments.FragmentMain;
import com.weldetia.znsj.fragments.FragmentMobile;
import com.weldetia.znsj.fragments.FragmentMy;
import com.weldetia.znsj.fragments.FragmentNotification;
import com.weldetia.znsj.fragments.FragmentNotificationContent;
import com.weldetia.znsj.fragments.FragmentOrder;
import com.weldetia.znsj.fragments.FragmentProducts;
import com.weldetia.znsj.fragments.FragmentSettings;
import com.weldetia.znsj.fragments.FragmentStbInfo;
import com.weldetia.znsj.fragments.FragmentStbStateNew;
import com.weldetia.znsj.fragments.FragmentTrailAMap;
import com.weldetia.znsj.fragments.FragmentWechat;
import com.weldetia.znsj.fragments.Fragment_Addstb;
import com.weldetia.znsj.fragments.Fragment_Track_Gav;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subcriber;

public class MainActivity extends FragmentActivity implements View.OnClickListener, HuaweiApiClient.ConnectionCallbacks,
        HuaweiApiClient.OnConnectionFailedListener {
    private SharedPreferences sp = null;
    private String PREFS_NAME = "com.evderen.znsj";
    /**
     * The order of this list is the navigation contract: each position is the index sent on
     * "setfragment". Positions run 0 main, 3 device list, 4 add device, 5 alarms, 6 products, 10
     * my, 14 fences, 15 fence add, 16 settings, 18 notification list, 19 notification content, 20
     * device map and 21 order. The 22 adds in onCreate grow it past its initial capacity.
     */
    private List<Fragment> fragments = new ArrayList<>(fragmentCount);
    /**
     * It is static, so it already holds 20 when the instance field above is initialized.
     */
    private static int fragmentCount = 20;
    private FragmentMain mFragmentMain = new FragmentMain();
    private FragmentStbStateNew mFragmentStbState = new FragmentStbStateNew();
    private FragmentCheckError mFragmentCheckError = new FragmentCheckError();
    private FragmentAllStbs mFragmentAllStbs = new FragmentAllStbs();
    private Fragment_Addstb mFragmentAddStb = new Fragment_Addstb();
    private FragmentAlarms fragmentAlarms = new FragmentAlarms();
    private FragmentProducts fragmentProducts = new FragmentProducts();
    private FragmentComputerfind fragmentComputerfind = new FragmentComputerfind();
    private FragmentWechat fragmentWechat = new FragmentWechat();
    private FragmentMobile fragmentMobile = new FragmentMobile();
    private FragmentMy fragmentMy = new FragmentMy();
    private FragmentEditPwd fragmentEditPwd = new FragmentEditPwd();
    private Fragment_Track_Gav fragmentTrack = new Fragment_Track_Gav();
    private FragmentTrailAMap fragmentTrail = new FragmentTrailAMap();
    private FragmentFences fragmentFences = new FragmentFences();
    private FragmentFencesAddAMap fragmentFencesAdd = new FragmentFencesAddAMap();
    private FragmentSettings fragmentSettings = new FragmentSettings();
    private FragmentStbInfo fragmentStbInfo = new FragmentStbInfo();
    private FragmentNotification fragmentNotification = new FragmentNotification();
    private FragmentNotificationContent fragmentNotificationContent = new FragmentNotificationContent();
    private FragmentAllStbsAMap fragmentAllStbsMap = new FragmentAllStbsAMap();
    private FragmentOrder fragmentOrder = new FragmentOrder();
    private ImageView loginview = null;
    private Intent intent = null;
    private ImageView main_bottom_my = null;
    private ImageView main_bottom_stb = null;
    private ImageView main_bottom_center = null;
    private ImageView main_bottom_goods = null;
    private ImageView main_bottome_setting = null;
    private ImageView blueToothButton = null;
    /**
     * Index of the fragment now in the container. setcurrentobject uses it to hide the Bluetooth
     * button on every screen except index 0.
     */
    private int currentFragmentIndex = 0;
    private JSONArray stb_list = null;
    private JSONObject current_stb_obj = null;
    private String user_id = "";
    private TextView addButton = null;
    private TextView mapButton = null;
    /**
     * Chooses what the add button opens: 1 (device list) opens fragment 4, 2 (fences) opens
     * fragment 15, and 0 does nothing. It starts at -1, so the button does nothing until
     * setfragment first runs.
     */
    private int currentIndex = -1;

    private LoadingDialog dialog = null;

    /**
     * Holds the notification passed to showcontent until setfragment builds the arguments for
     * index 19.
     */
    private JSONObject notificationcontentobject = null;
    private boolean isshowalarm = false;

    /**
     * Created during field initialization on the thread that builds the activity, so the delayed
     * version check runs on that thread's looper.
     */
    private Handler updateHandler = new Handler();
    private Runnable runnable = new Runnable() {

        @Override
        public void run() {
            checkNewVersion();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Preferences must load before any later step, because the user_id and saved device index
        // read below come from them.
        sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        currentstbindex = sp.getInt("currentstbindex", 0);
        // Registers before any post in this method, so the events this activity posts to itself
        // (such as "setcurrentobject") can reach it.
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_main);
        loginview = findViewById(R.id.userloginbutton);
        loginview.setOnClickListener(this);
        addButton = findViewById(R.id.addButton);
        addButton.setOnClickListener(this);
        mapButton = findViewById(R.id.mapbutton);
        mapButton.setOnClickListener(this);
        blueToothButton = findViewById(R.id.bluetoothsbutton);
        blueToothButton.setOnClickListener(this);
        blueToothButton.setVisibility(View.GONE);
        fragments.add(mFragmentMain);
        fragments.add(mFragmentStbState);
        fragments.add(mFragmentCheckError);
        fragments.add(mFragmentAllStbs);
        fragments.add(mFragmentAddStb);
        fragments.add(fragmentAlarms);
        fragments.add(fragmentProducts);
        fragments.add(fragmentComputerfind);
        fragments.add(fragmentWechat);
        fragments.add(fragmentMobile);
        fragments.add(fragmentMy);
        fragments.add(fragmentEditPwd);
        fragments.add(fragmentTrack);
        fragments.add(fragmentTrail);
        fragments.add(fragmentFences);
        fragments.add(fragmentFencesAdd);
        fragments.add(fragmentSettings);
        fragments.add(fragmentStbInfo);
        fragments.add(fragmentNotification);
        fragments.add(fragmentNotificationContent);
        fragments.add(fragmentAllStbsMap);
        fragments.add(fragmentOrder);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // An "isshowalarm" extra opens the alarms fragment (index 5) directly and hands it the
        // whole extras bundle. Without the extra the main fragment (index 0) opens. This path
        // skips setfragment, so the login check and the Bluetooth rules there do not apply.
        if (getIntent().getStringExtra("isshowalarm") == null) {
            transaction.replace(R.id.fragmentlayout, fragments.get(0));
        } else {
            fragments.get(5).setArguments(getIntent().getExtras());
            transaction.replace(R.id.fragmentlayout, fragments.get(5));
        }
        transaction.commit();
        currentFragmentIndex = getIntent().getStringExtra("isshowalarm") == null ? 0 : 5;
        main_bottom_my = findViewById(R.id.buttonmy);
        main_bottom_my.setOnClickListener(this);
        main_bottom_stb = findViewById(R.id.stb);
        main_bottom_stb.setOnClickListener(this);
        main_bottom_center = findViewById(R.id.main_bottom_center);
        main_bottom_center.setOnClickListener(this);
        main_bottom_goods = findViewById(R.id.goods);
        main_bottom_goods.setOnClickListener(this);
        main_bottome_setting = findViewById(R.id.setting);
        main_bottome_setting.setOnClickListener(this);
        user_id = sp.getString("user_id", "");
        // Only a logged-in user triggers the device-list request and the token event. Guests start
        // with current_stb_obj still null.
        if (!user_id.equals("")) {
            String input = "CmdId=00002&user_id=" + user_id;
            EventBus.getDefault().post(input, "execapi");
            EventBus.getDefault().post("getToken", "getToken");
        }
        updateHandler.postDelayed(runnable, 1000);//一秒后检查新版本
        huaweiInit();
        showFirstAlarm();
    }

    private int currentstbindex = 0;

    @Override
    public void onResume() {
        super.onResume();
        // Retries the push token on each resume. getToken returns at once if the Huawei client has
        // not connected yet, and onConnected covers that case.
        if (!user_id.equals("")) {
            getToken();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Posted before any button is handled, so a running trail playback is told to stop
        // whenever the user taps anything.
        EventBus.getDefault().post("stoptrail", "stoptrail");
        if (id == R.id.userloginbutton) {
            // Reads the preference again instead of the cached user_id. A guest is sent to
            // LoginActivity and this activity finishes; a logged-in user gets the notification
            // list (index 18).
            if (sp.getString("user_id", "").equals("")) {
                intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
                finish();
            } else {
                EventBus.getDefault().post("18", "setfragment");
            }
        } else if (id == R.id.stb) {
            view.requestFocus();
            view.requestFocusFromTouch();
            currentFragmentIndex = 3;
            EventBus.getDefault().post("3", "setfragment");
        } else if (id == R.id.main_bottom_center) {
            currentFragmentIndex = 0;
            EventBus.getDefault().post("0", "setfragment");

        } else if (id == R.id.goods) {
            currentFragmentIndex = 6;
            EventBus.getDefault().post("6", "setfragment");
            view.requestFocus();
            view.requestFocusFromTouch();
        } else if (id == R.id.setting) {
            view.requestFocus();
            view.requestFocusFromTouch();
            currentFragmentIndex = 16;
            EventBus.getDefault().post("16", "setfragment");
        } else if (id == R.id.addButton) {
            // Uses currentIndex set by setfragment: on the device list the add button opens add
            // device (4), and on fences it opens fence add (15).
            if (currentIndex == 1) {
                EventBus.getDefault().post("4", "setfragment");
            } else if (currentIndex == 2) {
                EventBus.getDefault().post("15", "setfragment");
            }
        } else if (id == R.id.buttonmy) {
            currentFragmentIndex = 10;
            EventBus.getDefault().post("10", "setfragment");
        } else if (id == R.id.mapbutton) {
            currentFragmentIndex = 20;
            EventBus.getDefault().post("20", "setfragment");
        } else if (id == R.id.bluetoothsbutton) {
            // Passes the selected device's stb_id. If the JSON lacks it, the error is logged and
            // the activity still starts, without the extra.
            intent = new Intent(this, BlueToothActivity.class);

            try {
                intent.putExtra("stb_id", current_stb_obj.getString("stb_id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            startActivity(intent);
        }
    }

    @Subcriber(tag = "setfragment")
    private void setfragment(String str) {
        // The string must be a decimal index into fragments (0 to 21). Any other value throws from
        // parseInt or get.
        int index = Integer.parseInt(str);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Guests may open only indexes 0, 6, 7, 8 and 9. Any other index sends them to
        // LoginActivity and finishes this activity. Example: a guest posting "3" never reaches the
        // transaction.
        if (sp.getString("user_id", "").equals("")) {
            if (!(index == 6 || index == 7 || index == 8 || index == 9 || index == 0)) {
                intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
                finish();
                return;
            }
        }
        Bundle bundle = new Bundle();
        // The catch takes every Exception, so with no device loaded the failure on current_stb_obj
        // is only logged. The bundle then lacks the device keys. For index 19 the notification
        // JSON is put first, so it still arrives even when the device keys are missing.
        try {
            if (index == 19) {
                bundle.putString("jsonobject", notificationcontentobject.toString());
            }
            bundle.putString("stb_id", current_stb_obj.getString("stb_id"));
            bundle.putString("stb_name", current_stb_obj.getString("stb_name"));
            bundle.putString("stb_card", current_stb_obj.getString("stb_card"));
            bundle.putString("stb_imei", current_stb_obj.getString("stb_imei"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A fresh bundle replaces the reused fragment instance's arguments each time it is shown.
        fragments.get(index).setArguments(bundle);
        transaction.replace(R.id.fragmentlayout, fragments.get(index));
        transaction.commit();
        currentFragmentIndex = index;
        // A first pass that shows the button on the main screen whenever a device is loaded. For
        // index 0 the setcurrentobject post below runs the stb_type test again.
        if (currentFragmentIndex == 0 && current_stb_obj != null) {
            blueToothButton.setVisibility(View.VISIBLE);
        } else {
            blueToothButton.setVisibility(View.GONE);
        }
        // Resets the top bar to the login-button state and currentIndex to 0 first. Only the
        // device list (3) and fences (14) turn the add and map buttons back on, with currentIndex
        // 1 or 2.
        setStbListShow(false);
        currentIndex = 0;
        if (index == 0) {
            EventBus.getDefault().post(current_stb_obj, "setcurrentobject");
        } else if (index == 3) {
            setStbListShow(true);
            currentIndex = 1;
        } else if (index == 14) {
            currentIndex = 2;
            setStbListShow(true);
        } else {
            setStbListShow(false);
        }
    }

    /**
     * Releases both the bus registration and the Huawei client connection made in onCreate.
     */
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        client.disconnect();
    }

    /**
     * Overridden so that leaving for LoginActivity through finish() also drops the bus
     * registration.
     */
    public void finish() {
        EventBus.getDefault().unregister(this);
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // Back goes to the home screen instead of finishing, so this activity and its fragment
        // state stay alive.
        intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
    }

    /**
     * Takes the device array from the "list" key and reuses the saved index when it is in range.
     * Otherwise it falls back to the first device. Example: saved index 3 with a two-item list
     * gives item 0. An empty list leaves current_stb_obj unchanged and posts nothing.
     */
    @Subcriber(tag = "deal10002")
    private void ondeal10002(JSONObject object) {
        try {
            stb_list = object.getJSONArray("list");
            currentstbindex = sp.getInt("currentstbindex", 0);
            if (stb_list.length() > 0) {
                if (currentstbindex < stb_list.length()) {
                    current_stb_obj = stb_list.getJSONObject(currentstbindex);
                } else {
                    current_stb_obj = stb_list.getJSONObject(0);
                }
                EventBus.getDefault().post(current_stb_obj, "setcurrentobject");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the device and pushes it into the main fragment. The Bluetooth button shows only when
     * stb_type is "9" or "12" and the main fragment (index 0) is current.
     */
    @Subcriber(tag = "setcurrentobject")
    private void setcurrentobject(JSONObject json) {
        current_stb_obj = json;
        mFragmentMain.setObject(current_stb_obj);
        try {
            if (current_stb_obj.getString("stb_type").equals("9")
                    || current_stb_obj.getString("stb_type").equals("12")) {
                blueToothButton.setVisibility(View.VISIBLE);
            } else {
                blueToothButton.setVisibility(View.GONE);
            }
            if (currentFragmentIndex != 0) {
                blueToothButton.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The add and map buttons share their place with the login button. INVISIBLE keeps their
     * layout space, so the bar does not shift when they switch.
     */
    private void setStbListShow(boolean isshow) {
        if (isshow) {
            addButton.setVisibility(View.VISIBLE);
            loginview.setVisibility(View.INVISIBLE);
            mapButton.setVisibility(View.VISIBLE);
        } else {
            addButton.setVisibility(View.INVISIBLE);
            loginview.setVisibility(View.VISIBLE);
            mapButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Opens fence add (index 15) directly with the chosen fence's "latlng" plus the current
     * device's id and name. A JSON error is logged, and the fragment opens with whatever keys were
     * put before it.
     */
    @Subcriber(tag = "showfence")
    private void showfence(JSONObject json) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Bundle bundle = new Bundle();
        String fenceData;
        try {
            fenceData = json.getString("latlng") + "";
            bundle.putString("stb_id", current_stb_obj.getString("stb_id"));
            bundle.putString("stb_name", current_stb_obj.getString("stb_name"));
            bundle.putString("latlng", fenceData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        fragments.get(15).setArguments(bundle);
        transaction.replace(R.id.fragmentlayout, fragments.get(15));
        transaction.commit();
        setStbListShow(false);
        currentFragmentIndex = 15;
    }

    @Subcriber(tag = "mavigateToCar")
    private void mavigateToCar(String start) {
        if (!isAvilible(this, "com.autonavi.minimap")) {
            dialog = new LoadingDialog(this, R.layout.view_tips_show, R.string.installbaidumap);
            dialog.show();
            return;
        }
        String inputString = null;
        try {
            // Builds the request from the current device's stb_id. The loading dialog shown after
            // posting stays up until ondeal10018 dismisses it.
            inputString = "CmdId=00018&stb_id=" + current_stb_obj.getString("stb_id");
        } catch (Exception e) {
            // No device loaded (not logged in, or no device yet): nothing to find.
            e.printStackTrace();
            return;
        }
        EventBus.getDefault().post(inputString, "execapi");
        dialog = new LoadingDialog(this, R.layout.view_tips_loading);
        dialog.show();
    }

    @Subcriber(tag = "deal10018")
    private void ondeal10018(JSONObject object) {
        // Dismisses the loading dialog opened by mavigateToCar before reading the coordinates. A
        // missing key ends here with nothing launched.
        dialog.dismiss();
        String latitude = "", longtude = "";
        try {
            latitude = object.getString("prelatitude");
            longtude = object.getString("prelongitude");
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // The "prelatitude" and "prelongitude" strings are parsed to doubles and passed through
        // Globle.getGaodeOffset. The resulting getWgLat and getWgLon values become the lat and lon
        // of the navigation URI.
        Gps gavgps = Globle.getGaodeOffset(Double.parseDouble(latitude), Double.parseDouble(longtude));
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                .parse("androidamap://navi?sourceApplication=智能圣君&lat=" + gavgps.getWgLat() + "&lon=" + gavgps.getWgLon() + "&dev=0"));
        // Pins the intent to that one package, so no other app can resolve the navigation URI.
        intent.setPackage("com.autonavi.minimap");
        startActivity(intent);
    }

    /**
     * 判断手机是否安装指定APP
     *
     * @param context
     * @param packageName 软件包名
     */
    private boolean isAvilible(Context context, String packageName) {
        //获取packagemanager
        final PackageManager packageManager = context.getPackageManager();
        //获取所有已安装程序的包信息
        List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);
        //用于存储所有已安装程序的包名
        List<String> packageNames = new ArrayList<String>();
        //判断packageInfos是否为null
        if (packageInfos != null) {
            // Copies every installed package name so contains() can match packageName exactly. An
            // empty result returns false.
            for (int i = 0; i < packageInfos.size(); i++) {
                String packName = packageInfos.get(i).packageName;
                packageNames.add(packName);
            }
        }
        //判断packageNames中是否有目标程序的包名，有TRUE，没有FALSE
        return packageNames.contains(packageName);
    }

    /**
     * Stores the notification first because setfragment("19") reads it when it builds that
     * fragment's arguments.
     */
    @Subcriber(tag = "showcontent")
    private void showcontent(JSONObject json) {
        notificationcontentobject = json;
        EventBus.getDefault().post("19", "setfragment");
    }

    @Subcriber(tag = "deal10031")
    private void ondeal10031(JSONObject object) {
        try {
            // Compares the server's VERSION_NO with the installed versionCode. Example: server 42
            // and installed 41 opens the update prompt; equal or lower does nothing.
            int versionno = Integer.parseInt(object.getString("VERSION_NO"));
            String url = object.getString("APK_URL");
            if (versionno > getVersion()) {
                fundNewVersion(url, versionno + "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The version query is always sent. The second request, carrying user_id and the saved token,
     * goes only when someone is logged in.
     */
    private void checkNewVersion() {
        EventBus.getDefault().post("CmdId=00031", "execapi");
        String inputString = "CmdId=00032&user_id=" + user_id + "&token=" + sp.getString("token", "");
        if (user_id.length() > 0) {
            EventBus.getDefault().post(inputString, "execapi");
        }
    }

    /**
     * Returns 0 when package info cannot be read, so any positive server version would then count
     * as newer.
     */
    public int getVersion() {
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(
                    getPackageName(), 0);
            return pi.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * On OK, the update service gets the URL formed as apkurl + "_" + version + ".apk". Example:
     * "base" with version 42 gives "base_42.apk". Cancel only closes the dialog.
     */
    private void fundNewVersion(final String apkurl, final String newversion) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(getString(R.string.prompt));
        builder.setMessage(getString(R.string.newversion));
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                intent = new Intent(MainActivity.this, UpdataService.class);
                intent.putExtra("url", apkurl + "_" + newversion + ".apk");
                startService(intent);
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        builder.create().show();
    }

    private HuaweiApiClient client = null;

    /**
     * Builds the client with the default sign-in API and this activity as both connection
     * listeners. connect() returns at once, and onConnected later requests the token.
     */
    private void huaweiInit() {
        HuaweiIdSignInOptions signInOptions = new HuaweiIdSignInOptions.Builder(
                HuaweiIdSignInOptions.DEFAULT_SIGN_IN).build();

        client = new HuaweiApiClient.Builder(this)
                .addApi(HuaweiId.SIGN_IN_API, signInOptions)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();
        client.connect();
    }

    @Override
    public void onConnected() {
        getToken();
    }

    /**
     * Requests a push token through the connected client. The early return keeps the call from
     * running before the connection exists.
     */
    private void getToken() {
        if (!isConnected()) {
            return;
        }
        PendingResult<TokenResult> tokenResult = HuaweiPush.HuaweiPushApi.getToken(client);
        tokenResult.setResultCallback(new ResultCallback<TokenResult>() {
            @Override
            public void onResult(TokenResult result) {
            }
        });
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
    }

    /**
     * Checks client for null first, since it is null until huaweiInit runs.
     */
    public boolean isConnected() {
        return client != null && client.isConnected();
    }

    /**
     * Only the presence of "first_alarm" counts, not its value. A guest sees a dialog that cannot
     * be cancelled, and the key is stored only when they agree. A logged-in user gets the key
     * stored with no dialog.
     */
    private void showFirstAlarm() {
        if (sp.contains("first_alarm")) {//不是第一次打开app
            return;
        }
        if (sp.getString("user_id", "").equals("")) {//如果没有登录
            View layout = LayoutInflater.from(getBaseContext()).inflate(R.layout.dialog_layout_first_alarm, null);
            TextView textview = layout.findViewById(R.id.content);
            // Tapping anywhere in the text view opens the privacy policy, in addition to the link
            // span set below.
            textview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MainActivity.this, PrivacyPolicyActivity.class);
                    startActivity(intent);
                }
            });
            textview.setText(getClickableSpan());
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(layout);
            builder.setCancelable(false);
            builder.setPositiveButton("同意", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sp.edit().putBoolean("first_alarm", true).apply();
                }
            });
            builder.create().show();
        } else {
            sp.edit().putBoolean("first_alarm", true).apply();
        }
    }

    /**
     * Inner span whose type picks its look: 0 paints the text blue, and other types leave the
     * paint as it is. updateDrawState does not call super, so ClickableSpan's default link colour
     * and underline are not applied.
     */
    public abstract class ClickableColorSpan extends ClickableSpan {
        private int type;

        public ClickableColorSpan(int type) {
            this.type = type;
        }

        @Override
        public void updateDrawState(final TextPaint ds) {
            if (type == 0) {
                ds.setColor(Color.BLUE);
            }
        }
    }

    private SpannableString getClickableSpan() {
        String content = "请你务必审慎阅读、充分理解“服务协议”和“隐私政策”各条款，包括但不限于:为了向你提供推送等服务，我们需要收集你的设备信息等个人信息。你可阅读《服务协议和隐私政策》详细信息。如你同意，请点击同意开始接受我们的服务";
        SpannableString spanableInfo = new SpannableString(content);
        // Characters 71 up to, but not including, 82 of the content become the clickable, blue
        // link to PrivacyPolicyActivity.
        spanableInfo.setSpan(new ClickableColorSpan(0) {
            @Override
            public void onClick(@NonNull View widget) {
                Intent intent = new Intent(MainActivity.this, PrivacyPolicyActivity.class);
                startActivity(intent);
            }
        }, 71, 82, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spanableInfo;
    }
}
