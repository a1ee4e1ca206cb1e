/*
 * Feeds a list view with one row per device from a JSON array, working out an online state from
 * the last report time and a signal icon from the gps count. Each bind reads the row's JSON
 * object, sets the status image, the name colour and a status word prefixed to the name, then
 * picks one of five signal images. setJsonArray swaps the data without a refresh, while clearJson
 * empties and refreshes.
 */
package com.weldetia.znsj.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldetia.znsj.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AllStbAdapter extends BaseAdapter {

    private JSONArray list;
    private Context context;
    private SimpleDateFormat formatter   =   new  SimpleDateFormat    ("yyyy-MM-dd HH:mm:ss");

    public AllStbAdapter(JSONArray jsonArr, Context context) {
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
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewgroup) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.listitem_fragment_allstbs, viewgroup, false);
        }
        try {
            JSONObject item = list.getJSONObject(position);
            ImageView ipimg = ViewHolder.findViewById(convertView, R.id.imageView6);
            ImageView sigimg = ViewHolder.findViewById(convertView, R.id.imageView7);
            TextView stb_name = ViewHolder.findViewById(convertView, R.id.stb_name_lb);
            TextView sitenum = ViewHolder.findViewById(convertView, R.id.textView7);
            // reporttime must match yyyy-MM-dd HH:mm:ss in the device's time zone; a parse failure
            // or a missing key skips the rest of this row's binding.
            Date reporttime = formatter.parse(item.getString("reporttime"));

            long outTime = System.currentTimeMillis() -  reporttime.getTime();
            long seconds = outTime / 1000;
            String isonline = "";
            // More than 900 seconds (15 minutes) since the last report counts as offline;
            // otherwise issleep "0" marks the device active and any other value marks it sleeping.
            if(seconds  > 900){
                ipimg.setImageResource(R.mipmap.ico_stb_offline);
                stb_name.setTextColor(Color.GRAY);
                isonline = "离线";
            }else {
                ipimg.setImageResource(R.mipmap.ico_stb_online);
                // Blue is the colour only for sleeping devices; the active branch just below
                // replaces both the image and the colour.
                stb_name.setTextColor(ContextCompat.getColor(context, R.color.blue));
                if(item.getString("issleep").equals("0"))
                {
                    ipimg.setImageResource(R.mipmap.ico_stb_online_active);
                    stb_name.setTextColor(Color.GREEN);
                    isonline = "在线";
                }else {
                    isonline = "休眠";
                }
            }
            stb_name.setText(isonline + " " + item.getString("stb_name"));
            sitenum.setText(item.getString("sitenum"));
            // gpsnum is grouped in steps of six, rounding up: 0 gives level 0, 1 to 6 give 1, 7 to
            // 12 give 2, 13 to 18 give 3, and 19 or more fall through to the last image.
            // Math.round changes nothing here, because gpsnum/6 is already integer division.
            int gpsnum = Integer.parseInt(item.getString("gpsnum"));
            int gpsIconLevel = 0;
            if(gpsnum%6>0){
                gpsIconLevel = Math.round(gpsnum/6)+1;
            }else{
                gpsIconLevel = Math.round(gpsnum/6);
            }
            // Each image name is one step above the computed level, so level 0 uses the level1
            // image.
            if(gpsIconLevel == 0){
                sigimg.setImageResource(R.mipmap.fragment_state_sim_level1);
            }else if(gpsIconLevel == 1){
                sigimg.setImageResource(R.mipmap.fragment_state_sim_level2);
            }else if(gpsIconLevel ==2 ){
                sigimg.setImageResource(R.mipmap.fragment_state_sim_level3);
            }else if(gpsIconLevel == 3){
                sigimg.setImageResource(R.mipmap.fragment_state_sim_level4);
            }else {
                sigimg.setImageResource(R.mipmap.fragment_state_sim_level5);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return convertView;
    }
}
