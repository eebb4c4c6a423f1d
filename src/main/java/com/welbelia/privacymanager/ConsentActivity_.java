/*
 * Extends ConsentActivity to set activity_consent as its content, bind the toolbar and run
 * initViews, and provides intent builders for launching it. onCreate installs this activity's
 * notifier while init_ registers the listener, restores the previous notifier, then calls
 * setContentView. Every setContentView variant fires the notifier, which calls onViewChanged.
 * IntentBuilder_ remembers whether it was made from a context, a framework fragment or a support
 * fragment. startForResult launches through the fragment when there is one, so the result is
 * delivered back to it.
 */
package com.welbelia.privacymanager;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;

public final class ConsentActivity_
    extends ConsentActivity
    implements org.androidannotations.api.view.HasViews, org.androidannotations.api.view.OnViewChangedListener
{

    /**
     * The activity's own notifier; setContentView uses this field directly, so it works after the
     * static swap in onCreate is undone.
     */
    private final org.androidannotations.api.view.OnViewChangedNotifier onViewChangedNotifier_ = new org.androidannotations.api.view.OnViewChangedNotifier();

    /**
     * Launches from any context; a non-activity context cannot receive a result in startForResult.
     */
    public static ConsentActivity_.IntentBuilder_ intent(Context context) {
        return new ConsentActivity_.IntentBuilder_(context);
    }

    public static ConsentActivity_.IntentBuilder_ intent(Fragment fragment) {
        return new ConsentActivity_.IntentBuilder_(fragment);
    }

    public static ConsentActivity_.IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
        return new ConsentActivity_.IntentBuilder_(supportFragment);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static registration in init_ goes to the current notifier, so ours is made current
        // only around init_ and super.onCreate.
        org.androidannotations.api.view.OnViewChangedNotifier previousNotifier = org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(previousNotifier);
        // Content is set after super.onCreate, and binding happens inside the overridden
        // setContentView.
        setContentView(R.layout.activity_consent);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Any later setContentView call binds the toolbar again and reruns initViews for the new
        // layout.
        onViewChangedNotifier_.notifyViewChanged(( org.androidannotations.api.view.HasViews) this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChangedNotifier_.notifyViewChanged(( org.androidannotations.api.view.HasViews) this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChangedNotifier_.notifyViewChanged(( org.androidannotations.api.view.HasViews) this);
    }

    private void init_(Bundle savedInstanceState) {
        org.androidannotations.api.view.OnViewChangedNotifier.registerOnViewChangedListener(( org.androidannotations.api.view.OnViewChangedListener) this);
    }

    @Override
    public void onViewChanged(org.androidannotations.api.view.HasViews hasViews) {
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        initViews();
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Searches the activity's whole window, so unlike the fragments no stored root view is
        // needed.
        return ((T) findViewById(id));
    }

    /**
     * An intent builder for {@link
     * com.welbelia.privacymanager.ConsentActivity}.
     */
    public static class IntentBuilder_
        extends org.androidannotations.api.builder.ActivityIntentBuilder<ConsentActivity_.IntentBuilder_>
    {

        private android.support.v4.app.Fragment fragmentSupport_;
        private android.app.Fragment fragment_;

        public IntentBuilder_(Context context) {
            super(context, ConsentActivity_.class);
        }

        public IntentBuilder_(android.app.Fragment fragment) {
            // The fragment must already be attached, since its activity supplies the context for
            // the intent.
            super(fragment.getActivity(), ConsentActivity_.class);
            fragment_ = fragment;
        }

        public IntentBuilder_(android.support.v4.app.Fragment fragment) {
            super(fragment.getActivity(), ConsentActivity_.class);
            fragmentSupport_ = fragment;
        }

        @Override
        public org.androidannotations.api.builder.PostActivityStarter startForResult(int requestCode) {
            // The support fragment takes precedence, then the framework fragment, then an activity
            // context. A plain context such as the application only starts the activity, because
            // it cannot receive a result.
            if (fragmentSupport_!= null) {
                fragmentSupport_.startActivityForResult(intent, requestCode);
            } else {
                if (fragment_!= null) {
                    fragment_.startActivityForResult(intent, requestCode, lastOptions);
                } else {
                    if (context instanceof Activity) {
                        android.support.v4.app.ActivityCompat.startActivityForResult(((Activity) context), intent, requestCode, lastOptions);
                    } else {
                        context.startActivity(intent, lastOptions);
                    }
                }
            }
            // The returned starter wraps the same context that was used to build the intent.
            return new org.androidannotations.api.builder.PostActivityStarter(context);
        }

    }

}
