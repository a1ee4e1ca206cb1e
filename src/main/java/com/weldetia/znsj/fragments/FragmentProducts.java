package com.weldetia.znsj.fragments;

import com.weldetia.znsj.R;

public class FragmentProducts extends FragmentTextPage {
	/**
	 * Products page; a %1$s in its text becomes the platform address.
	 */
	public FragmentProducts() {
		super(R.string.page_products_title, R.string.page_products_text);
	}
}
