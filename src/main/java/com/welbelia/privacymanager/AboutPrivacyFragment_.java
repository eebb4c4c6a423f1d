/*
 * Extends AboutPrivacyFragment to inflate the privacy layout, bind its checkbox, layout and
 * WebView, attach the checkbox click handler and then run initViews. onCreate installs this
 * fragment's notifier so init_ registers it as a listener. onCreateView keeps the inflated root in
 * contentView_, and onViewCreated fires the notifier, which calls onViewChanged. View lookups go
 * through contentView_, so they work only between onCreateView and onDestroyView. builder()
 * produces instances with the builder's argument bundle set.
 */
package com.welbelia.privacymanager;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

public final class AboutPrivacyFragment_
    extends AboutPrivacyFragment
    implements org.androidannotations.api.view.HasViews, org.androidannotations.api.view.OnViewChangedListener
{

    /**
     * Receives this fragment's listener registration; it is current only while init_ runs inside
     * onCreate.
     */
    private final org.androidannotations.api.view.OnViewChangedNotifier onViewChangedNotifier_ = new org.androidannotations.api.view.OnViewChangedNotifier();
    private View contentView_;

    /**
     * Returns a builder that creates new {@link com.welbelia.privacymanager.AboutPrivacyFragment_} instances.
     */
    public static AboutPrivacyFragment_.FragmentBuilder_  builder() {
        return new AboutPrivacyFragment_.FragmentBuilder_();
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class may supply its own view; fragment_about_privacy is inflated only when it
        // returns null.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_about_privacy, container,
                    false);
        }
        return contentView_;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding happens here, after onCreateView has stored contentView_, so the lookups in
        // onViewChanged find the inflated views.
        onViewChangedNotifier_.notifyViewChanged(( org.androidannotations.api.view.HasViews) this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        // All three bound views are cleared along with the root; until the next onViewChanged,
        // code that touches them sees null.
        acceptedCheckbox = null;
        acceptedLayout = null;
        privacyWebView = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The previous notifier is restored after super.onCreate so that only init_'s registration
        // lands on this fragment's notifier.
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
        return (contentView_ == null)?(null):(( T) contentView_.findViewById(id));
    }

    @Override
    public void onViewChanged(org.androidannotations.api.view.HasViews hasViews) {
        acceptedCheckbox = ((CheckedTextView) hasViews.internalFindViewById(R.id.acceptedCheckbox));
        acceptedLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.acceptedLayout));
        privacyWebView = ((WebView) hasViews.internalFindViewById(R.id.privacyWebView));
        // The click listener is attached only when the layout contains the checkbox id; otherwise
        // the field stays null and nothing is wired.
        View view_acceptedCheckbox = acceptedCheckbox;
        if (view_acceptedCheckbox!= null) {
            view_acceptedCheckbox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    AboutPrivacyFragment_.this.acceptedCheckboxClicked();
                }

            }
            );
        }
        // Runs last because initViews reads all three fields, depending on which branch it takes.
        initViews();
    }

    /**
     * A fragment builder for {@link
     * com.welbelia.privacymanager.AboutPrivacyFragment}.
     */
    public static class FragmentBuilder_
        extends org.androidannotations.api.builder.FragmentBuilder<AboutPrivacyFragment_.FragmentBuilder_,
                com.welbelia.privacymanager.AboutPrivacyFragment>
    {

        @Override
        public com.welbelia.privacymanager.AboutPrivacyFragment build() {
            AboutPrivacyFragment_ fragment_ = new AboutPrivacyFragment_();
            // args is the bundle the builder collected; it becomes the fragment's arguments.
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
