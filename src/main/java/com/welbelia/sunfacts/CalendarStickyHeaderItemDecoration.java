package com.welbelia.sunfacts;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * Adds sticky header at the top of the RecyclerView
 */
public class CalendarStickyHeaderItemDecoration extends RecyclerView.ItemDecoration {

   private StickyHeaderInterface mListener;
   /**
    * Height of the last measured header. getChildInContact reads it, so fixLayoutSize must run
    * first in each draw pass.
    */
   private int mStickyHeaderHeight;

   CalendarStickyHeaderItemDecoration(StickyHeaderInterface listener) {
      this.mListener = listener;
   }

   /**
    * Draws the header at the top of the view.
    */
   private void drawHeader(Canvas c, View header) {
      // The header is pinned to the top edge. Save and restore keep the canvas state intact for
      // later drawing.
      c.save();
      c.translate(0, 0);
      header.draw(c);
      c.restore();
   }

   /**
    * Measures the header view to make sure its size is greater than 0 and will be
    * drawn.
    */
   private void fixLayoutSize(ViewGroup parent, View view) {
      // The header view is not a child of the RecyclerView, so it has to be measured and laid out
      // by hand. Width is exact to the parent and height unbounded, so it takes its natural
      // height. On any exception the header keeps its previous size.
      try {
         int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
         int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);

         // Parent padding is subtracted so the header's width matches the rows' content width.
         int childWidthSpec =
                 ViewGroup.getChildMeasureSpec(widthSpec,
                         parent.getPaddingLeft() + parent.getPaddingRight(),
                         view.getLayoutParams().width);

         int childHeightSpec =
                 ViewGroup.getChildMeasureSpec(heightSpec,
                         parent.getPaddingTop() + parent.getPaddingBottom(),
                         view.getLayoutParams().height);

         view.measure(childWidthSpec, childHeightSpec);

         mStickyHeaderHeight = view.getMeasuredHeight();
         // Laid out at the origin, so its bottom equals its height; onDrawOver uses that as the
         // contact point.
         view.layout(0, 0, view.getMeasuredWidth(), mStickyHeaderHeight);

      }
      catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * This method iterates over the displayed items and returns the first row/child that is in contact with our current sticky header
    */
   private View getChildInContact(RecyclerView parent, int contactPoint, int currentHeaderPos) {
      View childInContact = null;
      for (int i = 0; i < parent.getChildCount(); i++) {
         int heightTolerance = 0;
         View child = parent.getChildAt(i);

         // measure height tolerance with child if child is another header
         if (currentHeaderPos != i) {
            boolean isChildHeader = mListener.isHeader(parent.getChildAdapterPosition(child));
            if (isChildHeader) {
               // Lets a following header of a different height count as touching earlier or later.
               // Example: sticky header 60 px and next header 40 px gives a tolerance of 20 px.
               heightTolerance = mStickyHeaderHeight - child.getHeight();
            }
         }

         //add heightTolerance if child top be in display area
         final int childBottomPosition;
         // The tolerance applies only to children whose top is below the list's top edge.
         if (child.getTop() > 0) {
            childBottomPosition = child.getBottom() + heightTolerance;
         }
         else {
            childBottomPosition = child.getBottom();
         }

         // The first child in layout order whose top is at or above the contact point and whose
         // bottom is below it is the one touching the sticky header.
         if (childBottomPosition > contactPoint) {
            if (child.getTop() <= contactPoint) {
               // To find the child that is in contact with the sticky header
               childInContact = child;
               break;
            }
         }
      }
      return childInContact;
   }

   /**
    * Properly inflates the header view and binds its data
    */
   private View getHeaderViewForItem(int headerPosition, RecyclerView parent) {
      return mListener.createAndBindHeader(parent, headerPosition);
   }

   /**
    * Adds the translation on Y coordinate to move the header up and out of the view.
    * This is the essence of a sticky header - it moves up with the next one below and disappears when it hits top of the view.
    */
   private void moveHeader(Canvas c, View currentHeader, View nextHeader) {
      c.save();
      // Offset is the next header's top minus this header's height. Example: next top 30 and
      // height 60 draws it at -30, half pushed out.
      c.translate(0, nextHeader.getTop() - currentHeader.getHeight());
      currentHeader.draw(c);
      c.restore();
   }

   /**
    * Called to draw any items decorations that should be drawn above the view. Draw sticky header at top
    */
   @Override
   public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
      super.onDrawOver(c, parent, state);

      // Child 0 is the top-most laid-out row; an empty list draws no header.
      View topChild = parent.getChildAt(0);
      if (topChild == null) {
         return;
      }

      int topChildPosition = parent.getChildAdapterPosition(topChild);
      if (topChildPosition == RecyclerView.NO_POSITION) {
         return;
      }

      int headerPos = mListener.getHeaderPositionForItem(topChildPosition);
      View currentHeader = getHeaderViewForItem(headerPos, parent);
      if (currentHeader != null) {
         fixLayoutSize(parent, currentHeader);
         int contactPoint = currentHeader.getBottom();
         View childInContact = getChildInContact(parent, contactPoint, headerPos);

         // Only another header pushes the sticky one up; ordinary rows slide beneath it.
         if (childInContact != null && mListener.isHeader(parent.getChildAdapterPosition(childInContact))) {
            moveHeader(c, currentHeader, childInContact);
            return;
         }
         drawHeader(c, currentHeader);
      }
   }

   /**
    * CalendarFragment passes MonthViewEntrySelectorAdapter as the implementation.
    */
   public interface StickyHeaderInterface {
      /**
       * This method gets called by {@link CalendarStickyHeaderItemDecoration} so this method has to bind the header view.
       * Binding includes obtaining view for the position from the adapter,
       * populating it with your data and performing layout of that view by making it measured and laid out.
       * <p>
       * For the API it does not matter how you do this, but you have to return fixed view for that position from this method.
       * <p>
       * You don't have to 'decorate' or 'position' that view - {@link CalendarStickyHeaderItemDecoration} will do that for you.
       *
       * @param recyclerView RecyclerView that needs the view
       * @param position     int position to indicate for which position to bind the header view
       * @return {@link View}
       */
      @SuppressWarnings("SameParameterValue")
      View createAndBindHeader(RecyclerView recyclerView, int position);

      /**
       * This method gets called by {@link CalendarStickyHeaderItemDecoration} to fetch the position of the header item in the adapter
       * that is used for (represented by) given item in the adapter.
       *
       * @param itemPosition int. Adapter's position of the item for which to do the search of the position of the header item.
       * @return int. Position of the header item in the adapter.
       */
      int getHeaderPositionForItem(int itemPosition);

      /**
       * Decides both whether a touching row pushes the header and whether height tolerance
       * applies.
       */
      boolean isHeader(int itemPosition);
   }
}
