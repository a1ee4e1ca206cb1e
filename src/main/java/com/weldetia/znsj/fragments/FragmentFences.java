/*
 * Lists the fences of one device, given by the stb_id argument, and lets the user open or delete
 * them. Requests go out as command strings posted on the execapi EventBus tag. Replies come back
 * through the @Subcriber methods, which rely on the fragment staying registered from onCreateView
 * to onDestroyView. A loading dialog is shown when a request is posted and dismissed by the reply
 * handler. Deleting runs from an index posted on the deletefenceitem tag, through a confirm dialog
 * and deletefence, to ondeal10017, which on success asks for the list again so ondeal10014 refills
 * the adapter.
 */
package com.weldetia.znsj.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evderen.loadingprogress.LoadingDialog;
import com.weldetia.znsj.R;
import com.weldetia.znsj.adapters.FencesAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subcriber;

public class FragmentFences extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Replaced on each request; the reply handlers dismiss whichever instance it holds at the
     * time.
     */
    private LoadingDialog dialog=null;

    private String   stb_id="";
    private ListView listView=null;
    private FencesAdapter fencesAdapter=null;

    /**
     * Handed to the adapter at creation; rows are later filled through fencesAdapter.getList().
     */
    private JSONArray array  =new JSONArray();



    private  String  PREFS_NAME = "com.evderen.znsj";
    private  SharedPreferences sp=null;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        EventBus.getDefault().register(this);

        sp=this.getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        View  view = inflater.inflate(R.layout.fragment_fences, container, false);

        listView=view.findViewById(R.id.listView);
        listView.setOnItemClickListener(this);
        // Must be read before requestFences, which builds its command from it; getArguments() has
        // to be non-null here.
        stb_id =getArguments().getString("stb_id");

        fencesAdapter=new FencesAdapter(array,this.getActivity());
        listView.setAdapter(fencesAdapter);

        requestFences();

        return view;
    }

    private void requestFences()
    {
        String cmd="CmdId=00014&stb_id="+stb_id;
        EventBus.getDefault().post(cmd, "execapi");
        dialog = new LoadingDialog(this.getActivity(), R.layout.view_tips_loading);
        dialog.show();
    }

    @Subcriber(tag = "deal10014")
    private void ondeal10014(JSONObject jobject) {
        dialog.dismiss();
        // The adapter is cleared before appending, so a refresh after a delete does not duplicate
        // rows. Each element of the reply's list becomes one row, in order, so row positions match
        // the indexes used by onItemClick and deletefenceitem.
        fencesAdapter.clearJson();
        try
        {
            JSONArray jsonArray=jobject.getJSONArray("list");
            for (int i=0;i<jsonArray.length();i++){
                JSONObject object=jsonArray.getJSONObject(i);
                fencesAdapter.getList().put(object);
            }
            fencesAdapter.notifyDataSetChanged();
        }catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        JSONObject obj=new JSONObject();
        try {
            // position indexes the same list that ondeal10014 filled. If id or latlng is missing,
            // the exception is printed and obj is posted with only what was put before the
            // failure.
            String fence_id=fencesAdapter.getList().getJSONObject(position).getString("id");
            String latlng=fencesAdapter.getList().getJSONObject(position).getString("latlng");

            obj.put("fence_id",fence_id);
            obj.put("latlng",latlng);
        }catch (JSONException e)
        {
            e.printStackTrace();
        }
        EventBus.getDefault().post(obj,"showfence");
    }


    @Subcriber(tag="deletefenceitem")
    private void deletefenceitem(String index) {
        // The index arrives as text, so "2" selects the third fence. The name is read first so the
        // confirm title can show it.
        final int  i=Integer.parseInt(index);
        try {
            final String   fenceName=fencesAdapter.getList().getJSONObject(i).getString("name");
            new AlertDialog.Builder(this.getActivity())
                    .setTitle(getResources().getString(R.string.deletefenccritical) + fenceName + "?")
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setPositiveButton(getResources()
                            .getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                             // i is final so the anonymous listener can capture it; nothing is
                             // deleted unless confirm is pressed.
                             deletefence(i);
                        }
                    }).setNegativeButton(getResources().getString(R.string.negtive), null).show();
        }catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    private void deletefence(int i)
    {
        // Stays empty if the row has no id, and the command is posted anyway.
        String fence_id="";
        try
        {
            fence_id=fencesAdapter.getList().getJSONObject(i).getString("id");
        }catch(JSONException e)
        {
            e.printStackTrace();
        }

        // Read at delete time; it is empty when no user_id is stored.
        String user_id=sp.getString("user_id","");

        String cmd="CmdId=00017&fence_id="+fence_id+"&stb_id="+stb_id+"&user_id="+user_id;
        EventBus.getDefault().post(cmd,"execapi");

        dialog=new LoadingDialog(this.getActivity(),R.layout.view_tips_loading);
        dialog.show();
    }

    @Subcriber(tag = "deal10017")
    private void ondeal10017(JSONObject jobject) {
        dialog.dismiss();
        String res="";
        try
        {
            res=jobject.getString("res");
        }catch (JSONException e)
        {
            e.printStackTrace();
        }
        // A missing res leaves the empty string, so it counts as a failure, like any value other
        // than "1".
        if (!res.equals("1")) {
            dialog = new LoadingDialog(this.getActivity(), R.layout.view_tips_show, R.string.fencedeleteerror);
            dialog.show();
        } else {
            // On success the list is requested again, without a new loading dialog, so ondeal10014
            // redraws it without the deleted fence.
            String cmd = "CmdId=00014&stb_id=" + stb_id;
            EventBus.getDefault().post(cmd, "execapi");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the register call in onCreateView, so replies stop arriving once the view is
        // gone.
        EventBus.getDefault().unregister(this);
    }
}
