/*
 * ViewPager whose swiping can be switched off with setPagingEnabled. While disabled, both touch
 * methods return false without calling the superclass, so the pager neither intercepts nor
 * consumes touches and its children get them instead.
 */
package com.welbelia.sunfacts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager {
   /**
    * Starts enabled, so the pager behaves normally until it is told otherwise.
    */
   private boolean isPagingEnabled = true;

   public CustomViewPager(Context context) {
      super(context);
   }

   public CustomViewPager(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   @Override
   public boolean onInterceptTouchEvent(MotionEvent ev) {
      return this.isPagingEnabled && super.onInterceptTouchEvent(ev);
   }

   @SuppressLint("ClickableViewAccessibility")
   @Override
   public boolean onTouchEvent(MotionEvent ev) {
      return this.isPagingEnabled && super.onTouchEvent(ev);
   }

   @SuppressWarnings("SameParameterValue")
   public void setPagingEnabled(boolean b) {
      this.isPagingEnabled = b;
   }
}
