package com.weldetia.znsj.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evderen.utils.Globle;
import com.weldetia.znsj.R;

/**
 * A page of a title and a text from strings (products, computer / WeChat / mobile find).
 * A "%1$s" in the text is the web platform's address.
 */
public abstract class FragmentTextPage extends Fragment {
	private final int titleId;
	private final int textId;

	/**
	 * Subclasses need a public no-argument constructor, because the system recreates fragments by
	 * reflection.
	 */
	protected FragmentTextPage(int titleId, int textId) {
		this.titleId = titleId;
		this.textId = textId;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_text_page, container, false);
		((TextView) view.findViewById(R.id.page_title)).setText(titleId);
		((TextView) view.findViewById(R.id.page_text)).setText(inflater.getContext().getString(textId, Globle.appBase));
		return view;
	}
}
