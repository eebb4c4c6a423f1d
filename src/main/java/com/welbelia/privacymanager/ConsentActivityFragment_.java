/*
 * Extends ConsentActivityFragment to inflate the consent layout and connect its four buttons to
 * the matching action methods. onCreate temporarily installs this fragment's notifier so init_
 * registers it as a listener. onCreateView stores the root view in contentView_, and onViewCreated
 * fires the notifier so that onViewChanged can find the buttons and attach click listeners. Button
 * views are looked up locally and never kept, so onDestroyView only needs to release the root.
 * Instances come from builder(), which sets the builder's argument bundle.
 */
package com.welbelia.privacymanager;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public final class ConsentActivityFragment_
    extends ConsentActivityFragment
    implements org.androidannotations.api.view.HasViews, org.androidannotations.api.view.OnViewChangedListener
{

    /**
     * Receives this fragment's listener registration; it is current only while init_ runs inside
     * onCreate.
     */
    private final org.androidannotations.api.view.OnViewChangedNotifier onViewChangedNotifier_ = new org.androidannotations.api.view.OnViewChangedNotifier();
    private View contentView_;

    /**
     * Returns a builder that creates new {@link com.welbelia.privacymanager.ConsentActivityFragment_} instances.
     */
    public static ConsentActivityFragment_.FragmentBuilder_  builder() {
        return new ConsentActivityFragment_.FragmentBuilder_();
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class may supply a view; fragment_consent is inflated only when it returns
        // null, and is not attached to container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_consent, container,
                    false);
        }
        return contentView_;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires after contentView_ exists, so the button lookups in onViewChanged can succeed.
        onViewChangedNotifier_.notifyViewChanged(( org.androidannotations.api.view.HasViews) this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the root is held between calls; the buttons are referenced solely by their own
        // listeners, which go away with the destroyed views.
        contentView_ = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // init_ registers with the current notifier, so ours is swapped in for that call and the
        // previous one restored afterwards.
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
        // Returns null outside the interval between onCreateView and onDestroyView.
        return (contentView_ == null)?(null):(( T) contentView_.findViewById(id));
    }
    @Override
    public void onViewChanged(org.androidannotations.api.view.HasViews hasViews) {
        // Each id is optional. A layout lacking one leaves that lookup null and the button
        // unwired; for example, a layout without upgradeProButton still wires the other three.
        View view_showPrivacyPolicyButton = hasViews.internalFindViewById(R.id.showPrivacyPolicyButton);
        View view_consentButton = hasViews.internalFindViewById(R.id.consentButton);
        View view_noThanksButton = hasViews.internalFindViewById(R.id.noThanksButton);
        View view_upgradeProButton = hasViews.internalFindViewById(R.id.upgradeProButton);
        if (view_showPrivacyPolicyButton!= null) {
            view_showPrivacyPolicyButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Listeners call through the outer instance, so the base methods read
                    // getActivity at click time rather than at binding time.
                    ConsentActivityFragment_.this.showPrivacyPolicyButton();
                }

            }
            );
        }
        if (view_consentButton!= null) {
            view_consentButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ConsentActivityFragment_.this.doConsent();
                }

            }
            );
        }
        if (view_noThanksButton!= null) {
            view_noThanksButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ConsentActivityFragment_.this.noConsent();
                }

            }
            );
        }
        if (view_upgradeProButton!= null) {
            view_upgradeProButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ConsentActivityFragment_.this.upgradeToProVersion();
                }

            }
            );
        }
    }

    /**
     * A fragment builder for {@link
     * com.welbelia.privacymanager.ConsentActivityFragment}.
     */
    public static class FragmentBuilder_
        extends org.androidannotations.api.builder.FragmentBuilder<ConsentActivityFragment_.FragmentBuilder_,
                com.welbelia.privacymanager.ConsentActivityFragment>
    {

        @Override
        public com.welbelia.privacymanager.ConsentActivityFragment build() {
            ConsentActivityFragment_ fragment_ = new ConsentActivityFragment_();
            // args is the bundle the builder collected; it becomes the fragment's arguments.
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
