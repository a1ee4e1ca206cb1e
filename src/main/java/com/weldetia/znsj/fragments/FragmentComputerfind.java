package com.weldetia.znsj.fragments;

import com.weldetia.znsj.R;

public class FragmentComputerfind extends FragmentTextPage {
	/**
	 * Computer-find page; a %1$s in its text becomes the platform address.
	 */
	public FragmentComputerfind() {
		super(R.string.page_computerfind_title, R.string.page_computerfind_text);
	}
}
