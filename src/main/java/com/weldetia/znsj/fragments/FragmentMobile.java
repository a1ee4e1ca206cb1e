package com.weldetia.znsj.fragments;

import com.weldetia.znsj.R;

public class FragmentMobile extends FragmentTextPage {
	/**
	 * Mobile-find page; a %1$s in its text becomes the platform address.
	 */
	public FragmentMobile() {
		super(R.string.page_mobile_title, R.string.page_mobile_text);
	}
}
