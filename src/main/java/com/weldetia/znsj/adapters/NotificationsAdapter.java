/*
 * Feeds a list view with one row per notification from a JSON array, showing its title and its
 * send time text. setJsonArray swaps the data without a refresh, so callers must follow it with
 * notifyDataSetChanged, while clearJson empties and refreshes in one step.
 */
package com.weldetia.znsj.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.weldetia.znsj.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsAdapter extends BaseAdapter {
    private JSONArray list;
    private Context context;

    public NotificationsAdapter(JSONArray jsonArr, Context context) {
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
            convertView = LayoutInflater.from(context).inflate(R.layout.listitem_fragment_notifications, viewgroup, false);
        }
        try {
            JSONObject item = list.getJSONObject(position);
            ((TextView)ViewHolder.findViewById(convertView, R.id.notificationtitle)).setText(item.getString("title"));
            TextView sendtime = ViewHolder.findViewById(convertView, R.id.notificationtime);
            // sendtime is shown as the server's string, with no parsing or reformatting.
            sendtime.setText(item.getString("sendtime"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return convertView;
    }


    public JSONArray getList()
    {
        return this.list;
    }
}
