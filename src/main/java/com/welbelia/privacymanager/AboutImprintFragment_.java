/*
 * Extends AboutImprintFragment to inflate the imprint layout and bind its text view through the
 * AndroidAnnotations view-change mechanism. During onCreate the fragment installs its own notifier
 * so that init_ registers it as a listener. Later, onViewCreated fires that notifier, which calls
 * back onViewChanged to look up imprintText and run initViews. The inflated root is kept in
 * contentView_ and serves every view lookup until onDestroyView clears it together with the bound
 * view. Instances come from builder(), which passes the builder's argument bundle to setArguments.
 */
package com.welbelia.privacymanager;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public final class AboutImprintFragment_
    extends AboutImprintFragment
    implements org.androidannotations.api.view.HasViews, org.androidannotations.api.view.OnViewChangedListener
{

    /**
     * Receives this fragment's listener registration; onCreate makes it the current notifier only
     * while init_ runs.
     */
    private final org.androidannotations.api.view.OnViewChangedNotifier onViewChangedNotifier_ = new org.androidannotations.api.view.OnViewChangedNotifier();
    private View contentView_;

    /**
     * Returns a builder that creates new {@link com.welbelia.privacymanager.AboutImprintFragment_} instances.
     */
    public static AboutImprintFragment_.FragmentBuilder_  builder() {
        return new AboutImprintFragment_.FragmentBuilder_();
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class gets the first chance to supply a view, and fragment_about_imprint is
        // inflated only if it returns null. The layout is not attached to container because the
        // framework adds the returned view itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_about_imprint, container,
                    false);
        }
        return contentView_;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after super so contentView_ is already set; it triggers onViewChanged, which reads
        // views from contentView_.
        onViewChangedNotifier_.notifyViewChanged(( org.androidannotations.api.view.HasViews) this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // References to the destroyed hierarchy are dropped so the fragment instance does not hold
        // it, for example while on the back stack.
        contentView_ = null;
        imprintText = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // init_ registers with whichever notifier is current, so ours is installed first and the
        // previous one is restored once super.onCreate returns.
        org.androidannotations.api.view.OnViewChangedNotifier previousNotifier = org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    private void init_(Bundle savedInstanceState) {
        org.androidannotations.api.view.OnViewChangedNotifier.registerOnViewChangedListener(( org.androidannotations.api.view.OnViewChangedListener) this);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, so onViewChanged would then
        // bind a null imprintText.
        return (contentView_ == null)?(null):(( T) contentView_.findViewById(id));
    }

    @Override
    public void onViewChanged(org.androidannotations.api.view.HasViews hasViews) {
        imprintText = ((TextView) hasViews.internalFindViewById(R.id.imprintText));
        initViews();
    }

    /**
     * A fragment builder for {@link
     * com.welbelia.privacymanager.AboutImprintFragment}.
     */
    public static class FragmentBuilder_
        extends org.androidannotations.api.builder.FragmentBuilder<AboutImprintFragment_.FragmentBuilder_,
                com.welbelia.privacymanager.AboutImprintFragment>
    {

        @Override
        public com.welbelia.privacymanager.AboutImprintFragment build() {
            AboutImprintFragment_ fragment_ = new AboutImprintFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
