/*
 * Main menu screen. Each button posts a numeric string on the setfragment EventBus tag, except the
 * find-car button, which posts on mavigateToCar instead. The screen also shows the current
 * device's stb_name, taken from the JSONObject delivered through setcurrentobject or deal10029 and
 * kept in cobj, so the name comes back when the view is recreated. The fragment registers with
 * EventBus in onCreateView and unregisters in onDestroy.
 */
package com.weldetia.znsj.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldetia.znsj.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subcriber;

//主界面
public class FragmentMain extends Fragment implements View.OnClickListener{

    private ImageView car_state_button  = null;
    private ImageView car_alarms_button = null;
    private ImageView car_track_button  = null;
    private ImageView car_trail_button  = null;
    private ImageView fence_button      = null;
    private ImageView findcar_button    = null;
    private ImageView stb_info          = null;
    private ImageView payButton          = null;

    private TextView  stb_name_textview = null;

    /**
     * Last device object received; read again in onCreateView.
     */
    private  JSONObject  cobj=null;
    private     String   stb_id="";

    private LinearLayout  computerfind;
    private LinearLayout  mobilefind;
    private LinearLayout  wechatfind;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        EventBus.getDefault().register(this);
        View    view = inflater.inflate(R.layout.fragment_main, container, false);
        car_state_button  = view.findViewById(R.id.main_button_statues);
        car_state_button.setOnClickListener(this);
        car_alarms_button = view.findViewById(R.id.id_alarms);
        car_alarms_button.setOnClickListener(this);
        car_trail_button  = view.findViewById(R.id.id_trail);
        car_trail_button.setOnClickListener(this);
        findcar_button    = view.findViewById(R.id.id_find_car);
        findcar_button.setOnClickListener(this);
        stb_name_textview = view.findViewById(R.id.stb_name_textview);
        fence_button      = view.findViewById(R.id.id_fences);
        fence_button.setOnClickListener(this);

        computerfind      = view.findViewById(R.id.computerfind);
        computerfind.setOnClickListener(this);

        wechatfind  =view.findViewById(R.id.wechat);
        wechatfind.setOnClickListener(this);

        mobilefind=view.findViewById(R.id.mobilefinder);
        mobilefind.setOnClickListener(this);

        car_track_button=view.findViewById(R.id.id_track);
        car_track_button.setOnClickListener(this);

        stb_info=view.findViewById(R.id.id_stb_info);
        stb_info.setOnClickListener(this);

        payButton=view.findViewById(R.id.imageView19);
        payButton.setOnClickListener(this);

        // cobj can already be set when this view is created again, so its name is restored here.
        if(cobj!=null){
            try {
                stb_name_textview.setText(cobj.getString("stb_name"));
            }catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return    view;
    }

    @Override
    public void onClick(View v) {
        int id=v.getId();
        // Each view given this listener above has its own branch, so 0 is only posted for an id
        // not handled here.
        int tag=0;
        if(id==R.id.main_button_statues){

            tag=1;
        }
        else if(id==R.id.id_alarms){

            tag=5;
        }
        else if(id==R.id.computerfind){
            tag=7;

        }else if(id==R.id.wechat){
            tag=8;
        }
        else if(id==R.id.mobilefinder){
            tag=9;
        }
        else if(id==R.id.id_track){

            tag=12;
        }
      else if(id==R.id.id_trail){

            tag=13;
        }
        else if(id==R.id.id_fences){

          tag=14;
        }
        else if(id==R.id.id_find_car){
            // Returns early so no setfragment post follows.
            EventBus.getDefault().post("mavigateToCar","mavigateToCar");
            return;
        }else if(id==R.id.id_stb_info){
            tag=17;
        }else if(id==R.id.imageView19){
            tag=21;
        }

        // The tag is sent as text; for example, the fences button posts "14".
        EventBus.getDefault().post(""+tag,"setfragment");
    }

    public void setObject(JSONObject    obj){
        this.cobj=obj;
        try {
            // Writes to the view directly, so onCreateView must have run first. A missing stb_name
            // only prints the exception, with cobj already updated.
            stb_name_textview.setText(cobj.getString("stb_name"));
        }catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    @Subcriber(tag = "setcurrentobject")
    private void setcurrentobject(JSONObject obj){
        // Both this tag and deal10029 route to setObject.
        setObject(obj);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
    @Subcriber(tag = "deal10029")
    private void ondeal10029(JSONObject obj){
        setObject(obj);
    }
}
