/*
 * Shows the live state of the device identified by stb_id and sends it commands through EventBus
 * messages. Status requests (CmdId=00003) are posted under the "execapi" tag when the view is
 * created, every 10 seconds from a Timer while the fragment is resumed, and once a second while a
 * command is pending. Status objects delivered under "deal10003" redraw the gauges, fault icons
 * and button states. A click on a command button posts a CmdId=00004 request, and its reply under
 * "deal10004" opens a loading dialog and starts a polling thread. The dialog closes when a later
 * status shows the state the command aimed for, or on the nineteenth poll tick, with cmdtype,
 * checktimes, repeatcmdstr and object carrying that state between the click, the replies and the
 * thread.
 */
package com.weldetia.znsj.fragments;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evderen.autoviews.ArcsView;
import com.evderen.loadingprogress.LoadingDialog;
import com.weldetia.chart.LineChartActivity;
import com.weldetia.znsj.R;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subcriber;

/**
 * 主界面：状态显示 指令操作
 *
 */
public class FragmentStbStateNew extends Fragment implements View.OnClickListener {
    /**
     * Device id, set from the fragment arguments or by setStbId and appended to every status and
     * command request string; the Timer thread also reads it through setStbId.
     */
    private String stb_id = "";
    private String PREFS_NAME = "com.evderen.znsj";
    /**
     * Private preferences file named by PREFS_NAME; only user_id is read from it, on each click,
     * so a changed user id takes effect on the next command.
     */
    private SharedPreferences sp = null;
    /**
     * Most recent status object from deal10003. checkButtonState compares its guard_state or
     * stb_engin with the pending command, and it is always assigned before that method runs.
     */
    private JSONObject object = null;
    private ArcsView speedView = null;
    private TextView speedLabel = null;
    private TextView sitenumlabel = null;
    private TextView todaymilelabel = null;
    private TextView allmilelabel = null;
    private TextView gearlabel = null;
    private TextView error_485_view = null;
    private TextView startstoplable = null;
    private ImageView simLevelView = null;
    private ImageView battary_per_view = null;
    private ImageView breakerrorview = null;
    private ImageView machinery_errorview = null;
    private ImageView hold_error_view = null;
    private ImageView ctl_error_view = null;
    private ImageView view_lock = null;
    private ImageView view_unlock = null;
    private ImageView stb_enginview = null;
    private ImageView img_startandstop = null;
    private ImageView lockbuttonview = null;
    private ImageView unlockbuttonview = null;
    private ImageView onekeyresumeview = null;
    private ImageView fincarcarview = null;
    private ImageView temperatureView = null;
    private ImageView ztsview = null;
    private ImageView xinqingview = null;
    private ImageView checkErrorButton = null;

    /**
     * One decimal place with at least one integer digit, e.g. 5.4 prints as "5.4" and 12 as
     * "12.0".
     */
    private DecimalFormat df = new DecimalFormat("######0.0");
    /**
     * Saturation is set to 0 in onCreateView, so filter draws views in grayscale; it is applied to
     * disabled buttons and cleared with setColorFilter(null) when they are enabled.
     */
    private ColorMatrix matrix = new ColorMatrix();
    private ColorMatrixColorFilter filter = null;

    /**
     * Poll thread started by ondeal10004; kept so that a reply arriving while it is alive does not
     * start a second one.
     */
    private Thread cmdcheckthread = null;
    /**
     * Pending command code from the last click: 12 lock button, 15 unlock button, 11 or 16
     * start/stop by current label, 14 one-key resume, 13 find car. Only 12, 15, 11 and 16 have a
     * target state in checkButtonState.
     */
    private int cmdtype = -1;
    /**
     * Poll tick counter shared by onClick (resets to 0), the poll thread (increments),
     * checksendtimes (tests for 19) and onPause (sets 20 to end the loop).
     */
    private int checktimes = 0;
    private String cmdstatevalue = "";
    private String user_id = "";
    private LoadingDialog dialog = null;

    private boolean isChecking=true;

    private Timer timer = null;
    private TimerTask timerTask = null;
    /**
     * Last command string sent, resent by the poll thread on ticks 5, 10 and 15.
     */
    private String repeatcmdstr = "";


    private List<BluetoothDevice> ls=null;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Paired with unregister in onDestroy, so the subscriber methods keep receiving across
        // pause and resume.
        EventBus.getDefault().register(this);

        // Whether this dialog is showing gates both the poll thread and checkButtonState.
        dialog = new LoadingDialog(getActivity(), R.layout.view_tips_loading2, R.string.excuting);
        sp = getActivity().getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        matrix.setSaturation(0);
        isChecking=true;
        // Built after setSaturation(0) so the filter renders grayscale.
        filter = new ColorMatrixColorFilter(matrix);
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_stb_state, container, false);
        speedView = view.findViewById(R.id.speedviewback);
        speedLabel = view.findViewById(R.id.speedLabel);
        speedView.bringToFront();
        simLevelView = view.findViewById(R.id.sim_level);
        sitenumlabel = view.findViewById(R.id.sitenumlabel);
        battary_per_view = view.findViewById(R.id.battary_per);
        todaymilelabel = view.findViewById(R.id.todaymilelabel);
        allmilelabel = view.findViewById(R.id.allmilelabel);
        gearlabel = view.findViewById(R.id.gearlabel);
        breakerrorview = view.findViewById(R.id.breakerrorview);
        machinery_errorview = view.findViewById(R.id.machinery_error);
        hold_error_view = view.findViewById(R.id.hold_error_view);
        ctl_error_view = view.findViewById(R.id.ctl_error_view);
        error_485_view = view.findViewById(R.id.error_485_view);
        view_lock = view.findViewById(R.id.view_lock);
        view_unlock = view.findViewById(R.id.view_unlock);
        stb_enginview = view.findViewById(R.id.stb_enginview);
        img_startandstop = view.findViewById(R.id.startstop);
        startstoplable = view.findViewById(R.id.startstoplable);
        lockbuttonview = view.findViewById(R.id.lockbuttonview);
        unlockbuttonview = view.findViewById(R.id.unlockbuttonview);
        onekeyresumeview = view.findViewById(R.id.onekeyresumeview);
        fincarcarview = view.findViewById(R.id.fincarcarview);
        checkErrorButton = view.findViewById(R.id.checkErrorButton);
        checkErrorButton.setOnClickListener(this);
        fincarcarview.setOnClickListener(this);
        img_startandstop.setOnClickListener(this);
        onekeyresumeview.setOnClickListener(this);
        lockbuttonview.setOnClickListener(this);
        unlockbuttonview.setOnClickListener(this);

        temperatureView = view.findViewById(R.id.temperatureview);
        temperatureView.setOnClickListener(this);

        xinqingview = view.findViewById(R.id.xinqing);
        xinqingview.setOnClickListener(this);
        ztsview = view.findViewById(R.id.stb_zts);
        ztsview.setOnClickListener(this);
        // The fragment must be created with an arguments Bundle holding "stb_id"; without one,
        // getArguments() returns null here.
        stb_id = getArguments().getString("stb_id");

        // First status request, so the gauges fill without waiting for the Timer's first tick one
        // second after onResume.
        String statusCmd="CmdId=00003&stb_id="+stb_id;
        EventBus.getDefault().post(statusCmd,"execapi");

        return view;
    }


    /**
     * Replaces the device id and posts a new status request. Called from the Timer's background
     * thread every 10 seconds and from checksendtimes once per poll tick, so status refreshes
     * about once a second while a command is pending.
     */
    public void setStbId(String stb_id) {
            this.stb_id=stb_id;
        String statusCmd="CmdId=00003&stb_id="+stb_id;
        EventBus.getDefault().post(statusCmd,"execapi");
    }
    /**
     * Redraws every status widget; all fields are read as strings and numeric ones parsed with
     * Integer.parseInt or Float.parseFloat. Controls are first all enabled, then the fault and
     * guard branches disable some, and finally unsupported device types disable them all, so later
     * steps win.
     */
    @Subcriber(tag = "deal10003")
    @SuppressLint("NewApi")
    private void ondeal10003(JSONObject object){
        String stbtype="";
        this.object=object;
        // Without this reset, views grayed by setCtrButton(false) on an earlier status, such as
        // start/stop or find car, would never come back, since no later step re-enables them.
        setCtrButton(true);
        try {
            speedLabel.setText(object.getString("speed")+"\n"+"KM");
            // The label shows the real speed but the arc is drawn with at least 3, so speeds 0, 1
            // and 2 all draw as 3 while the label still reads e.g. "0\nKM".
            if(Integer.parseInt(object.getString("speed"))<3){
                speedView.setSpeed(3);

            }else{
                speedView.setSpeed(Integer.parseInt(object.getString("speed")));
            }
                                    // stbtype stays "" if any getString before this throws, and
                                    // that empty value disables all controls at the end.
                                    stbtype = object.getString("stb_type");
               int      simlevel = Integer.parseInt(object.getString("gsmnum"));

            // Signal bars by integer division by 6: 0–5 level1, 6–11 level2, 12–17 level3, 18–23
            // level4, 24 and up level5; e.g. gsmnum 14 gives 14/6 = 2, level3.
            if (simlevel / 6 == 0) {
                                        simLevelView
                                                .setImageResource(R.mipmap.fragment_state_sim_level1);
                                    } else if (simlevel / 6 == 1) {
                                        simLevelView
                                                .setImageResource(R.mipmap.fragment_state_sim_level2);
                                    } else if (simlevel / 6 == 2) {
                                        simLevelView
                                                .setImageResource(R.mipmap.fragment_state_sim_level3);
                                    } else if (simlevel / 6 == 3) {
                                        simLevelView
                                                .setImageResource(R.mipmap.fragment_state_sim_level4);
                                    } else {
                                        simLevelView
                                                .setImageResource(R.mipmap.fragment_state_sim_level5);
                                    }
                                    sitenumlabel.setText(object.getString("sitenum"));
            // The text "null" counts as 100 percent, so a missing battery reading shows full.
            int per = Integer.parseInt(object.getString("battary_per").equals("null") ? "100" : object.getString("battary_per"));

            // 20-point bands: below 20 level1, 20–39 level2, 40–59 level3, 60–79 level4, 80 and
            // above level5; e.g. 45 draws level3.
            if (per < 20) {
                                        battary_per_view
                                                .setImageResource(R.mipmap.fragment_state_barrary_level1);
                                    } else if (per >= 20 && per < 40) {
                                        battary_per_view
                                                .setImageResource(R.mipmap.fragment_state_barrary_level2);
                                    } else if (per >= 40 && per < 60) {
                                        battary_per_view
                                                .setImageResource(R.mipmap.fragment_state_barrary_level3);
                                    } else if (per >= 60 && per < 80) {
                                        battary_per_view
                                                .setImageResource(R.mipmap.fragment_state_barrary_level4);
                                    } else{
                                        battary_per_view
                                                .setImageResource(R.mipmap.fragment_state_barrary_level5);
            }

            // Today's distance is mileage minus today_mileage, divided by 1000; e.g. mileage
            // 125400 and today_mileage 120000 give 5.4, shown as "今日里程 5.4km". mileage must be an
            // integer string, while today_mileage may carry a fraction.
            double todaymileage = (Integer.parseInt(object.getString("mileage")) - Float.parseFloat(object.getString("today_mileage"))) / 1000.0;


            // Total distance is mileage / 1000, e.g. 125400 shows as "总里程 125.4km".
            double allmill = (Integer.parseInt(object.getString("mileage"))) / 1000.0;
                                    todaymilelabel.setText("今日里程 " + df.format(todaymileage) + "km");
                                    allmilelabel.setText("总里程 " + df.format(allmill) + "km");


            gearlabel.setText(object.getString("stb_gear") + "档");

            // Each fault flag equal to "1" selects the icon variant ending in 1; any other value,
            // including "0", selects the plain icon.
            if (object.getString("break_error").equals("1")) {
                                        breakerrorview
                                                .setImageResource(R.mipmap.fragment_state_break_error1);
                                    } else {
                                        breakerrorview
                                                .setImageResource(R.mipmap.fragment_state_break_error);
            }
            // One-key resume is enabled only while machinery_error is "1"; otherwise it is grayed
            // out, overriding setCtrButton(true) above.
            if (object.getString("machinery_error").equals("1")) {
                                        machinery_errorview
                                                .setImageResource(R.mipmap.fragment_state_engin_error1);
                                        onekeyresumeview.setEnabled(true);
                                        onekeyresumeview.setColorFilter(null);
                                    } else {
                                        machinery_errorview
                                                .setImageResource(R.mipmap.fragment_state_engin_error);
                                        onekeyresumeview.setEnabled(false);
                                        onekeyresumeview.setColorFilter(filter);
            }
            if (object.getString("hold_error").equals("1")) {
                                        hold_error_view
                                                .setImageResource(R.mipmap.fragment_state_hold_error1);
                                    } else {
                                        hold_error_view
                                                .setImageResource(R.mipmap.fragment_state_hold_error);
            }
            if (object.getString("ctl_error").equals("1")) {
                                        ctl_error_view
                                                .setImageResource(R.mipmap.fragment_state_ecu_error1);
                                    } else {
                                        ctl_error_view
                                                .setImageResource(R.mipmap.fragment_state_ecu_error);
            }
            if (object.getString("stb485_error").equals("1")) {
                                        error_485_view
                                                .setTextColor(Color.RED);
                                    } else {
                                        error_485_view
                                                .setTextColor(Color.parseColor("#29dce6"));
            }


            // guard_state "0" lights the lock icon and allows only the unlock button; any other
            // value lights the unlock icon and allows only lock. checkButtonState uses the same
            // values: lock (12) waits for "0", unlock (15) for "1".
            if (object.getString("guard_state").equals("0")) {
                                        view_lock.setImageResource(R.mipmap.fragment_state_lock1);
                                        view_unlock.setImageResource(R.mipmap.fragment_state_unlock);

                                        unlockbuttonview.setColorFilter(null);
                                        lockbuttonview.setColorFilter(filter);

                                        lockbuttonview.setEnabled(false);
                                        unlockbuttonview.setEnabled(true);
                                        error_485_view
                                                .setTextColor(Color.parseColor("#29dce6"));
                                    } else {
                                        view_lock.setImageResource(R.mipmap.fragment_state_lock);
                                        view_unlock
                                                .setImageResource(R.mipmap.fragment_state_unlock1);

                                        unlockbuttonview.setColorFilter(filter);
                                        lockbuttonview.setColorFilter(null);
                                        lockbuttonview.setEnabled(true);
                                        unlockbuttonview.setEnabled(false);

            }
            // The label text set here decides in onClick whether the shared button sends start
            // (11) or stop (16): engine "1" shows onekeystop, so the next click sends 16.
            if (object.getString("stb_engin").equals("1")) {
                                        stb_enginview
                                                .setImageResource(R.mipmap.fragment_state_acc1);
                                        startstoplable
                                                .setText(getResources()
                                                        .getString(R.string.onekeystop));
                                        img_startandstop.setImageResource(R.drawable.fragment_state_onekeystart_selector);
                                    } else {
                                        stb_enginview
                                                .setImageResource(R.mipmap.fragment_state_acc);
                                        startstoplable
                                                .setText(getResources()
                                                        .getString(R.string.onekeystart));
                                        img_startandstop.setImageResource(R.drawable.fragment_state_onekeystop_selector);
            }
        } catch (JSONException e) {
            // A missing key stops the redraw at that point, leaving later widgets with their old
            // values, but checkButtonState and the device type check below still run.
            e.printStackTrace();
        }

        // Runs after the redraw so a pending command can close the dialog as soon as the new
        // status shows its target state.
        checkButtonState();
        // only these device types accept remote commands
        if (!(stbtype.equals("7") || stbtype.equals("9") || stbtype.equals("10") || stbtype.equals("12"))) {
        // Comes last so it overrides every enable made above; an empty stbtype left by a parse
        // failure also lands here.
        setCtrButton(false);
    }

    }



    /**
     * Builds a fresh Timer on each onResume: the first refresh comes 1 second later, then every 10
     * seconds. The task runs on the Timer's own thread, not the main thread, and onPause cancels
     * both, so a Timer lives only between resume and pause.
     */
    private void setTimerTast(){
        timer = new Timer();
        timerTask = new TimerTask() {

            @Override
            public void run() {
                setStbId(stb_id);
            }
        };
        timer.schedule(timerTask, 1000, 10000);
    }


    /**
     * Maps the clicked view to a command code and posts it; the temperature view instead opens the
     * chart screen, and the remaining registered views (checkErrorButton, xinqing, stb_zts) post
     * "2" under "setfragment". Each command branch resets checktimes to 0, which restarts the
     * 19-tick window even for a poll thread already running.
     */
    @Override
    public void onClick(View v) {
       int id= v.getId();
        user_id = sp.getString("user_id", "");
        String cmdstr = "";
        if (id ==R.id.lockbuttonview) {
            cmdtype = 12;
            checktimes = 0;



        }else if (id ==R.id.unlockbuttonview) {
            cmdtype = 15;
            checktimes = 0;
        }else if (id ==R.id.startstop) {
            // Compares against the label text set in ondeal10003, so the choice follows the last
            // status: label onekeystart sends 11, anything else 16.
            if (startstoplable.getText().equals(getResources().getString(R.string.onekeystart))) {
                cmdtype = 11;
                checktimes = 0;
            } else {
                cmdtype = 16;
                checktimes = 0;
            }
        } else if (id ==R.id.onekeyresumeview) {
            cmdtype = 14;
            checktimes = 0;

        } else if (id ==R.id.fincarcarview) {
            cmdtype = 13;
            checktimes = 0;
        } else if (id ==R.id.temperatureview) {

            Intent intent = new Intent(getActivity(), LineChartActivity.class);
            intent.putExtra("stb_id", stb_id);
            getActivity().startActivity(intent);

            return;
        }else {
            EventBus.getDefault().post("2","setfragment");
            return;
        }

        // e.g. user_id "7", the lock button and stb_id "A1" give
        // "CmdId=00004&user_id=7&type=12&stb_id=A1".
        cmdstr = "CmdId=00004&user_id="+user_id+"&type=" + cmdtype + "&stb_id=" + stb_id ;

        EventBus.getDefault().post(cmdstr,"execapi");
        // Saved so the poll thread can resend exactly this request.
        repeatcmdstr=cmdstr;
    }
    /**
     * Handles the command reply. The dialog is shown on every reply and before the alive check, so
     * it is already showing when a new poll thread first tests isShowing one second later.
     */
    @Subcriber(tag = "deal10004")
    private void ondeal10004(JSONObject object){
        dialog.show();
        // One poll thread counts the ticks: the replies to its own resends find it running, so the
        // count steps once a second and checksendtimes sees tick 19.
        if(cmdcheckthread!=null&&cmdcheckthread.isAlive()) return;
        // poll the state once a second while the dialog shows, resending the command every 5 polls
        cmdcheckthread=new Thread(new Runnable() {
            @Override
            public void run() {
                // After the 19th increment the condition fails, so a window lasts about 19
                // seconds; onPause ends it early by setting 20, and a click resetting to 0 extends
                // it.
                while(checktimes<=18){
                    try {
                        Thread.sleep(1000);
                        // A dialog already dismissed by checkButtonState ends the thread on its
                        // next tick, with no further polls or resends.
                        if(dialog.isShowing()){
                            checktimes++;
                            EventBus.getDefault().post("","checksendtimes");
                            // Resends on ticks 5, 10 and 15; tick 19 ends the loop before a
                            // fourth.
                            if(checktimes%5==0){
                                EventBus.getDefault().post(repeatcmdstr,"execapi");
                            }

                        }else{
                            break;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
            }
        });
        cmdcheckthread.start();
    }
    /**
     * Runs once per poll tick. On tick 19 it closes the dialog as a timeout, then asks for a fresh
     * status, whose reply may close the dialog earlier through checkButtonState.
     */
    @Subcriber(tag = "checksendtimes")
    private void checksendtimes(String value){
        if(checktimes==19){
            dialog.dismiss();
        }
        setStbId(stb_id);
    }



    /**
     * Closes the dialog when the latest status reaches the target of the pending command: lock 12
     * needs guard_state "0", unlock 15 needs "1", start 11 needs stb_engin "1", stop 16 needs "0".
     * Codes 13, 14 and -1 have no target here, so their dialog closes only on tick 19 in
     * checksendtimes.
     */
    private void checkButtonState() {

        if (dialog.isShowing()) {

            if (cmdtype == 12) {
                try {
                    cmdstatevalue = object.getString("guard_state");
                    if (cmdstatevalue.equals("0")) {
                        dialog.dismiss();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (cmdtype == 15) {
                try {
                    cmdstatevalue = object.getString("guard_state");
                    if (cmdstatevalue.equals("1")) {
                        dialog.dismiss();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (cmdtype == 11) {
                try {
                    cmdstatevalue = object.getString("stb_engin");
                    if (cmdstatevalue.equals("1")) {
                        dialog.dismiss();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (cmdtype == 16) {
                try {
                    cmdstatevalue = object.getString("stb_engin");
                    if (cmdstatevalue.equals("0")) {
                        dialog.dismiss();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Enables or disables all nine action views together; within this call, disabled views get the
     * grayscale filter and enabled ones have it cleared, so their look matches their clickability.
     */
    private void setCtrButton(boolean enabled) {
        if(enabled){
            checkErrorButton.setEnabled(true);
            fincarcarview.setEnabled(true);
            img_startandstop.setEnabled(true);
            onekeyresumeview.setEnabled(true);
            lockbuttonview.setEnabled(true);
            unlockbuttonview.setEnabled(true);
            checkErrorButton.setColorFilter(null);
            fincarcarview.setColorFilter(null);
            img_startandstop.setColorFilter(null);
            onekeyresumeview.setColorFilter(null);
            lockbuttonview.setColorFilter(null);
            unlockbuttonview.setColorFilter(null);
            temperatureView.setEnabled(true);
            xinqingview.setEnabled(true);
            ztsview.setEnabled(true);
            temperatureView.setColorFilter(null);
            xinqingview.setColorFilter(null);
            ztsview.setColorFilter(null);

        }else{
            checkErrorButton.setEnabled(false);
            fincarcarview.setEnabled(false);
            img_startandstop.setEnabled(false);
            onekeyresumeview.setEnabled(false);
            lockbuttonview.setEnabled(false);
            unlockbuttonview.setEnabled(false);

            checkErrorButton.setColorFilter(filter);
            fincarcarview.setColorFilter(filter);
            img_startandstop.setColorFilter(filter);
            onekeyresumeview.setColorFilter(filter);
            lockbuttonview.setColorFilter(filter);
            unlockbuttonview.setColorFilter(filter);
            temperatureView.setEnabled(false);
            xinqingview.setEnabled(false);
            ztsview.setEnabled(false);
            temperatureView.setColorFilter(filter);
            xinqingview.setColorFilter(filter);
            ztsview.setColorFilter(filter);
        }


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the register in onCreateView; after this the deal10003, deal10004 and
        // checksendtimes subscribers no longer fire for this fragment.
        EventBus.getDefault().unregister(this);

    }

    @Override
    public void onResume() {
        // Paired with the cancel in onPause, so periodic refreshes run only while the fragment is
        // resumed.
        setTimerTast();
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if(cmdcheckthread!=null&&cmdcheckthread.isAlive()){
            // Pushes the counter past the loop bound of 18 so the poll thread exits after its
            // current sleep; the dialog itself is not dismissed here.
            checktimes=20;
        }
        isChecking=false;
        // A cancelled Timer cannot schedule again, which is why setTimerTast builds a new one on
        // each resume.
        timerTask.cancel();
        timer.cancel();


    }
}
