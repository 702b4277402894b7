/*
 * Shows the links screen and turns its buttons into actions. Four image buttons report a fixed
 * identifier to an OnItemSelectedListener, along with the CsoecAlert class name. Two text buttons
 * open fixed web pages through an ACTION_VIEW intent. onAttach makes the host activity that
 * listener before onCreateView builds the view, so clicks reach the activity. setListener can
 * later replace or clear the listener, which is why each image-button handler checks for null
 * first.
 */
package com.selvara.csoec.ui.links;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import com.actionbarsherlock.app.SherlockFragment;
import com.selvara.csoec.R;
import com.selvara.csoec.model.CsoecAlert;
import com.selvara.csoec.ui.OnItemSelectedListener;

public final class LinksFragment extends SherlockFragment {
    /**
     * Each constant is passed as the first argument of onItemSelected by exactly one image button,
     * so changing a value changes what the listener receives for that button alone.
     */
    private static final String CONSEIL_ID = "1049950";
    private static final String NEWS_ID = "1049948";
    private static final String SITE_ID = "1049951";
    private static final String SHOP_ID = "1049949";
    /**
     * Set as the ACTION_VIEW data by btn_legals and btn_help respectively.
     */
    private static final String LEGALS_URL = "http://www.portal.example/mentions-legales.html";
    private static final String HELP_URL = "http://www.portal.example/mode-emploi.html";

    /**
     * Set from the host in onAttach; while null, image-button taps do nothing rather than failing.
     */
    private OnItemSelectedListener listener = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails for a host that doesn't implement OnItemSelectedListener. The rethrow
            // keeps the exception type but names the activity in the message, so the fragment
            // cannot attach to such a host.
            setListener((OnItemSelectedListener) activity);
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnItemSelectedListener");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflated without a parent, so the layout_* attributes on the XML root are not applied;
        // the fragment system attaches the returned view itself.
        final View v = inflater.inflate(R.layout.links_screen, null);

        final ImageButton btnOrdre = (ImageButton) v.findViewById(R.id.btn_site_ordre);
        btnOrdre.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public final void onClick(final View clicked) {
                                            if (listener != null) {
                                                // Each image button follows this pattern and differs
                                                // only in its ID constant; the class name and the
                                                // null third argument are the same for all four.
                                                listener.onItemSelected(SITE_ID, CsoecAlert.class.getName(), null);
                                            }
                                        }
                                    }
        );

        final ImageButton btnConseilSup = (ImageButton) v.findViewById(R.id.btn_conseil_sup);
        btnConseilSup.setOnClickListener(new View.OnClickListener() {
                                             @Override
                                             public final void onClick(final View clicked) {
                                                 if (listener != null) {
                                                     listener.onItemSelected(CONSEIL_ID, CsoecAlert.class.getName(), null);
                                                 }
                                             }
                                         }
        );

        final ImageButton btnBibliOrdre = (ImageButton) v.findViewById(R.id.btn_bibliordre);
        btnBibliOrdre.setOnClickListener(new View.OnClickListener() {
                                             @Override
                                             public final void onClick(final View clicked) {
                                                 if (listener != null) {
                                                     listener.onItemSelected(NEWS_ID, CsoecAlert.class.getName(), null);
                                                 }
                                             }
                                         }
        );

        final ImageButton btnShop = (ImageButton) v.findViewById(R.id.btn_boutique);
        btnShop.setOnClickListener(new View.OnClickListener() {
                                       @Override
                                       public final void onClick(final View clicked) {
                                           if (listener != null) {
                                               listener.onItemSelected(SHOP_ID, CsoecAlert.class.getName(), null);
                                           }
                                       }
                                   }
        );

        final Button btnLegals = (Button) v.findViewById(R.id.btn_legals);
        btnLegals.setOnClickListener(new View.OnClickListener() {
                                         @Override
                                         public final void onClick(final View clicked) {
                                             // Hands the URL to whichever installed app handles
                                             // ACTION_VIEW for it; the help button below does the
                                             // same with HELP_URL.
                                             final Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                                             browserIntent.setData(Uri.parse(LEGALS_URL));
                                             startActivity(browserIntent);
                                         }
                                     }
        );

        final Button btnHelp = (Button) v.findViewById(R.id.btn_help);
        btnHelp.setOnClickListener(new View.OnClickListener() {
                                       @Override
                                       public final void onClick(final View clicked) {
                                           final Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                                           browserIntent.setData(Uri.parse(HELP_URL));
                                           startActivity(browserIntent);
                                       }
                                   }
        );

        return v;
    }

    public OnItemSelectedListener getListener() {
        return listener;
    }

    /**
     * Public, so the listener can be swapped or cleared with null outside onAttach; the
     * image-button handlers read it on each click.
     */
    public void setListener(final OnItemSelectedListener listener) {
        this.listener = listener;
    }
}
