package com.welbelia.sunfacts;

import android.content.Context;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;

/*
    This class simply adds a listener to AppCompatImageButton that is notified
    whenever performClick() is called.
 */
public class ClickableImageButton extends AppCompatImageButton {

   /**
    * Optional; when null, only the normal click handling runs.
    */
   private OnPerformClickListener mOnPerformClickListener;

   public ClickableImageButton(Context context) {
      super(context);
   }

   public ClickableImageButton(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   public ClickableImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
      super(context, attrs, defStyleAttr);
   }

   /**
    * Always reports the click as handled, even without a listener. The listener runs after the
    * normal click handling.
    */
   @Override
   public boolean performClick() {
      super.performClick();
      if (mOnPerformClickListener != null) {
         mOnPerformClickListener.onPerformClick();
      }
      // handled by listener
      return true;
   }

   public void setOnPerformClickListener(OnPerformClickListener onPerformClickListener) {
      this.mOnPerformClickListener = onPerformClickListener;
   }

   // Listener interface for perform clicks
   public interface OnPerformClickListener {
      void onPerformClick();
   }
}
