package com.weldetia.chart;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.evderen.loadingprogress.LoadingDialog;
import com.weldetia.znsj.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subcriber;

/**
 * Temperature readings of one device (CmdId 00039) as a line chart over time.
 */
public class LineChartActivity extends Activity {

    private LineChartView chartView = null;
    private LoadingDialog dialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_line_chart);
        chartView = findViewById(R.id.temperature_chart);
        // Registered before posting, so the deal10039 reply cannot arrive unheard.
        EventBus.getDefault().register(this);
        dialog = new LoadingDialog(this, R.layout.view_tips_loading);
        dialog.show();
        EventBus.getDefault().post("CmdId=00039&stb_id=" + getIntent().getStringExtra("stb_id"), "execapi");
    }

    @Subcriber(tag = "deal10039")
    private void ondeal10039(JSONObject data) {
        dialog.dismiss();
        // Times are read in the device time zone. Each point is {epoch ms, temperature}.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        List<double[]> points = new ArrayList<double[]>();
        JSONArray list = data.optJSONArray("list");
        // A missing list gives no points. A bad item is skipped on its own, not the whole reply.
        for (int i = 0; list != null && i < list.length(); i++) {
            try {
                JSONObject item = list.getJSONObject(i);
                points.add(new double[]{format.parse(item.getString("gpstime")).getTime(),
                        Double.parseDouble(item.getString("temperature"))});
            } catch (JSONException | ParseException | NumberFormatException e) {
                e.printStackTrace();
            }
        }
        chartView.setPoints(points);
        // With no readings the chart shows bare axes, and a tip replaces the dismissed loading
        // dialog.
        if (points.isEmpty()) {
            dialog = new LoadingDialog(this, R.layout.view_tips_show, R.string.no_temperature);
            dialog.show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
