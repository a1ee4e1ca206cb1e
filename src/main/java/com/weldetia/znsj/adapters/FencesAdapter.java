/*
 * Feeds a list view with one row per fence from a JSON array, showing the fence name and an
 * underlined delete link. Tapping the link posts the row position as a string on the
 * deletefenceitem EventBus tag, and the subscriber can find the entry through getList.
 * setJsonArray needs a later notifyDataSetChanged, while clearJson refreshes by itself.
 */
package com.weldetia.znsj.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.weldetia.znsj.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;

public class FencesAdapter extends BaseAdapter {
    private JSONArray list;
    private Context context;

    public FencesAdapter(JSONArray jsonArr, Context context) {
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
    public View getView(final int position, View convertView, ViewGroup viewgroup) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.listitem_fragment_fences, viewgroup, false);
        }
        try {
            JSONObject item = list.getJSONObject(position);
            TextView fence_name = ViewHolder.findViewById(convertView, R.id.id_fence_name);
            fence_name.setText(item.getString("name"));
            TextView deletebtn = ViewHolder.findViewById(convertView,R.id.id_fend_delete);
            // setFlags replaces the paint's flags with the underline flag alone instead of adding
            // it to the existing ones.
            deletebtn.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            // A new listener is attached on every bind, so a recycled row always posts its current
            // position, not the position it was first built for.
            deletebtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EventBus.getDefault().post(position + "", "deletefenceitem");
                }
            });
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
