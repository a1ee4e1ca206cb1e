package com.weldetia.znsj.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldetia.znsj.R;

/**
 * The service page of the current device: its name, IMEI and SIM card number, and how the
 * service is renewed. The app takes no payment.
 */
public class FragmentOrder extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_order, container, false);
		// Without arguments, every field shows its label with an empty value.
		Bundle args = getArguments() == null ? new Bundle() : getArguments();
		setText(view, R.id.order_stb_name, R.string.order_stb_name, args.getString("stb_name", ""));
		setText(view, R.id.order_stb_imei, R.string.order_stb_imei, args.getString("stb_imei", ""));
		setText(view, R.id.order_stb_card, R.string.order_stb_card, args.getString("stb_card", ""));
		return view;
	}

	/**
	 * format is a string resource whose placeholder receives value.
	 */
	private void setText(View view, int id, int format, String value) {
		((TextView) view.findViewById(id)).setText(view.getContext().getString(format, value));
	}
}
