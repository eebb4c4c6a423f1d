/*
 * Wraps a listener in a ClickableSpan so that a matched piece of a TextView's text runs code when
 * tapped.
 */
package com.welbelia.lunasolcallibrary;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

/**
 * Makes a part of a TextView's text clickable.
 */
public class ClickSpan extends ClickableSpan {

	public interface OnClickListener {
		void onClick();
	}

	private final OnClickListener mListener;

	private ClickSpan(OnClickListener listener) {
		mListener = listener;
	}

	@Override
	public void onClick(View widget) {
		mListener.onClick();
	}

	// Makes the first occurrence of clickableText in the view's text call the listener.
	public static void clickify(TextView view, String clickableText, OnClickListener listener) {
		CharSequence text = view.getText();
		// indexOf matches case-sensitively on the plain text, and a miss leaves the view
		// untouched.
		int start = text.toString().indexOf(clickableText);
		if (start < 0) {
			return;
		}
		SpannableString spannable = new SpannableString(text);
		// SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge out of the span.
		spannable.setSpan(new ClickSpan(listener), start, start + clickableText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		view.setText(spannable);
		// Without LinkMovementMethod the view would not pass taps on to the span.
		view.setMovementMethod(LinkMovementMethod.getInstance());
	}
}
