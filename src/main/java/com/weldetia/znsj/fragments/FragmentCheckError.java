/*
 * Runs a fault check for one device. A rotating scan animation plays, and when it ends, command
 * 00005 is sent for the stb_id from the fragment arguments. The reply on "deal10005" carries five
 * flags, and each flag equal to "1" reveals one error icon and adds to errornum. The five star
 * icons start grey through a zero-saturation color filter, and after the reply, as many stars as
 * there are unset flags get their color back. startAnimation resets errornum, so each new check
 * counts from zero.
 */
package com.weldetia.znsj.fragments;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldetia.znsj.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subcriber;

public class FragmentCheckError extends Fragment implements Animation.AnimationListener{
	private Animation frashanimation = null;
	private ImageView scanImage = null;
	private ImageView[] stars = new ImageView[5];
	private ImageView[] errors = new ImageView[5];
	/**
	 * A saturation of 0 removes all color, so filtered stars appear in grey.
	 */
	private ColorMatrix matrix = new ColorMatrix();
	private ColorMatrixColorFilter filter = null;
	private TextView checkLabel = null;
	private String stb_id = "";
	private String hold_error = "";//抱箍错误
	private String break_error = "";//破被错误
	private String machinery_error = "";//机械故障
	private String lesspress_error = "";//气压报警
	private String ctl_error = "";//控制器故障
	/**
	 * Number of flags equal to "1" in the latest reply. It is reset only by startAnimation.
	 */
	private int errornum = 0;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		EventBus.getDefault().register(this);
		matrix.setSaturation(0.0f);
		filter = new ColorMatrixColorFilter(matrix);
        View view = inflater.inflate(R.layout.fragment_check_error, container,false);
		scanImage = view.findViewById(R.id.scanImage);
		checkLabel = view.findViewById(R.id.checkLabel);
		
		frashanimation = AnimationUtils.loadAnimation(this.getActivity(), R.anim.frashrotation);
		LinearInterpolator lir = new  LinearInterpolator();
		frashanimation.setInterpolator(lir);

		stars[0] = view.findViewById(R.id.star0);
		stars[1] = view.findViewById(R.id.star1);
		stars[2] = view.findViewById(R.id.star2);
		stars[3] = view.findViewById(R.id.star3);
		stars[4] = view.findViewById(R.id.star4);

		errors[0] = view.findViewById(R.id.error0);
		errors[1] = view.findViewById(R.id.error1);
		errors[2] = view.findViewById(R.id.error2);
		errors[3] = view.findViewById(R.id.error3);
		errors[4] = view.findViewById(R.id.error4);
		
		for(int i =0;i < 5;i ++){
			// Stars are grey from the start, before the first animation callback runs.
			stars[i].setColorFilter(filter);
		}
		
		frashanimation.setAnimationListener(this);
		
	    Bundle args = getArguments();
	    stb_id = args.getString("stb_id");
        startAnimation(stb_id);
	    return view;
	}
	
	public void startAnimation(String stb_id){
		scanImage.startAnimation(frashanimation);
		this.stb_id = stb_id;
		errornum = 0;
	}

	@Override
	public void onAnimationStart(Animation animation) {
		// Each run begins with every star grey and every error icon hidden, which clears the
		// result of the previous check.
		for(int i =0;i < 5;i ++){
			stars[i].setColorFilter(filter);
			errors[i].setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// The request is sent only when the scan animation ends, so the result never appears
		// mid-scan.
		String request = "CmdId=00005&stb_id="+stb_id;
		EventBus.getDefault().post(request, "execapi");
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
	
	@Subcriber(tag = "deal10005")
	private void ondeal10005(JSONObject data){
		// A missing key makes getString throw. That field and the ones after it then keep the
		// values from the previous reply, or "" on the first reply, which counts as not set.
		try {
			hold_error = data.getString("hold_error");
			break_error = data.getString("break_error");
			machinery_error = data.getString("machinery_error");
			lesspress_error = data.getString("lesspress_error");
			ctl_error = data.getString("ctl_error");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Error icon slots follow this order: hold 0, ctl 1, lesspress 2, machinery 3, break 4.
		// This differs from the order the fields are read.
		if(hold_error.equals("1")){
			errornum++;
			errors[0].setVisibility(View.VISIBLE);
		}
		if(ctl_error.equals("1")){
			errornum++;
			errors[1].setVisibility(View.VISIBLE);
		}
		if(lesspress_error.equals("1")){
			errornum++;
			errors[2].setVisibility(View.VISIBLE);
		}
		if(machinery_error.equals("1")){
			errornum++;
			errors[3].setVisibility(View.VISIBLE);
		}
		if(break_error.equals("1")){
			errornum++;
			errors[4].setVisibility(View.VISIBLE);
		}
		// Stars regain color from index 0 upward. With two errors, stars 0 to 2 are colored and 3
		// and 4 stay grey. With five errors, none are colored.
		for(int i =0;i < 5 - errornum;i ++){
			stars[i].setColorFilter(null);
		}
		checkLabel.setText(getResources().getString(R.string.checkok));
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}
}
