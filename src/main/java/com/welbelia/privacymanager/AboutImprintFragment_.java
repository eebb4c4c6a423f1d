package com.welbelia.privacymanager;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Fragment for the imprint screen. It inflates fragment_about_imprint unless the superclass
 * returns a view, binds imprintText, and then calls initViews.
 */
public final class AboutImprintFragment_
    extends AboutImprintFragment
    implements c.a.a.b.a_2, c.a.a.b.b_2
{

    private final c.a.a.b.c_2 onViewChangedNotifier_ = new c.a.a.b.c_2();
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
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            contentView_ = inflater.inflate(R.layout.fragment_about_imprint, container,
                    false);
        }
        return contentView_;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.a(( c.a.a.b.a_2) this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        // Clearing the view and the bound field keeps the destroyed layout from being held until
        // the next onCreateView.
        imprintText = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The value returned here is passed back after super.onCreate, so init_ and the superclass
        // run between the two calls.
        c.a.a.b.c_2 previousNotifier = c.a.a.b.c_2.a(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        c.a.a.b.c_2.a(previousNotifier);
    }

    private void init_(Bundle savedInstanceState) {
        c.a.a.b.c_2.a(( c.a.a.b.b_2) this);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (contentView_ == null)?(null):(( T) contentView_.findViewById(id));
    }

    @Override
    public void onViewChanged(c.a.a.b.a_2 hasViews) {
        // imprintText is null if the layout has no view with this id.
        imprintText = ((TextView) hasViews.internalFindViewById(R.id.imprintText));
        initViews();
    }

    /**
     * A fragment builder for {@link
     * com.welbelia.privacymanager.AboutImprintFragment}.
     */
    public static class FragmentBuilder_
        extends c.a.a.a.d<AboutImprintFragment_.FragmentBuilder_,
                com.welbelia.privacymanager.AboutImprintFragment>
    {

        @Override
        public com.welbelia.privacymanager.AboutImprintFragment build() {
            AboutImprintFragment_ fragment_ = (AboutImprintFragment_) new AboutImprintFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
