/*
 * Feeds a list view with alarm rows from a JSON array, one row per element, showing the device
 * name, a label for the alarm type and a short time. Rows are bound in getView through
 * ViewHolder's per-view cache. setJsonArray swaps the data without a refresh, so the caller must
 * call notifyDataSetChanged afterwards, while clearJson empties and refreshes in one step.
 */
package com.weldetia.znsj.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.weldetia.znsj.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmsAdapter extends BaseAdapter {
    private JSONArray list;
    private Context context;
    private SimpleDateFormat formatter   =   new  SimpleDateFormat    ("yyyy-MM-dd HH:mm:ss");
    public AlarmsAdapter(JSONArray jsonArr, Context context) {
        this.list = jsonArr;
        this.context = context;
    }

    public void setJsonArray(JSONArray jsonArr) {
        this.list = jsonArr;
    }

    public void clearJson(){
        this.list = new JSONArray();
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return list.length();
    }

    @Override
    public Object getItem(int position) {
        // Rows are not exposed through the adapter; callers read the data through getList.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewgroup) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.listitem_fragment_alarms, viewgroup, false);
        }
        try {
            JSONObject item = list.getJSONObject(position);
            TextView stb_name = ViewHolder.findViewById(convertView, R.id.stb_name);
            stb_name.setText(item.getString("stb_name"));
            ((TextView)ViewHolder.findViewById(convertView, R.id.alarmname)).setText(getAlarmName(item.getString("alarm_type")));
            TextView alarmtime = ViewHolder.findViewById(convertView, R.id.alarmtime);
            // alarm_id is treated as seconds since the epoch; multiplying by 1000L in long
            // arithmetic keeps large values from overflowing int before Date gets milliseconds.
            int date = Integer.parseInt(item.getString("alarm_id"));
            Date  curDate=new  Date(date * 1000L);
            // Uses a month-day pattern and the device's default time zone, so the same alarm can
            // show different hours on different devices.
            SimpleDateFormat	 formatter=new SimpleDateFormat("MM-dd HH:mm");
            String str=  formatter.format(curDate);
            alarmtime.setText(str);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return convertView;
    }

    /**
     * Maps the numeric alarm_type code to a fixed label; codes 8 and 9 share one label, and codes
     * with no label, such as 5 or 6, return an empty string.
     */
    String getAlarmName(String alarm)
    {
        String str = "";
        if(alarm.equals("0")){str="断电报警";}
        else if(alarm.equals("4")){str="超速报警";}
        else if(alarm.equals("2")){str="SOS报警";}
        else if(alarm.equals("3")){str="防盗报警";}
        else if(alarm.equals("1")){str="电压报警";}
        else if(alarm.equals("7")){str="震动报警";}
        else if(alarm.equals("8")){str="电子围栏报警";}
        else if(alarm.equals("9")){str="电子围栏报警";}
        else if(alarm.equals("10")){str="电门锁开启报警";}
        return  str;
    }

    public JSONArray getList()
    {
        return this.list;
    }
}
