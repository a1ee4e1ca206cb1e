package com.weldetia.znsj.fragments;

import com.weldetia.znsj.R;

public class FragmentWechat extends FragmentTextPage {
	/**
	 * WeChat-find page; a %1$s in its text becomes the platform address.
	 */
	public FragmentWechat() {
		super(R.string.page_wechat_title, R.string.page_wechat_text);
	}
}
