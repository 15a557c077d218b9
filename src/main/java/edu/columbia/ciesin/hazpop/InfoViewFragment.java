/*
 * Shows an info screen whose controls each lead somewhere else. The help button asks the hosting
 * activity to show its help screen, and the link buttons open web pages through ACTION_VIEW
 * intents, some trying an installed app first. The email button opens a chooser for a prefilled
 * message, and three text views open a popup holding a string resource. onCreateView looks up
 * every control and registers this fragment as the one click listener. onClick then dispatches by
 * comparing the clicked view with the stored fields. When an app-specific intent cannot be
 * resolved or throws, the code falls back to opening the plain web address.
 */
package edu.columbia.ciesin.hazpop;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.List;
import java.util.Objects;

public class InfoViewFragment extends Fragment implements View.OnClickListener
{
    private static final String LOG_PREFIX = "HP: InfoViewFragment";

    /**
     * Controls are kept as fields only so onClick can tell them apart by object identity.
     */
    private ImageButton mBtnHelp;
    private ImageButton mBtnNasa;
    private ImageButton mBtnSedac;
    private ImageButton mBtnFacebook;
    private ImageButton mBtnTwitter;
    private ImageButton mBtnYoutube;
    private ImageButton mBtnEmail;
    private TextView mTxtCredits;
    private TextView mTxtDisclaimer;
    private TextView mTxtUpdates;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_info_view, container, false);

        // Each id must exist in fragment_info_view, or findViewById returns null and the following
        // setOnClickListener call throws.
        mBtnHelp = view.findViewById(R.id.btnHelp);
        mBtnHelp.setOnClickListener(this);

        mBtnEmail = view.findViewById(R.id.btnSendEmail);
        mBtnEmail.setOnClickListener(this);

        mBtnNasa = view.findViewById(R.id.btnNasa);
        mBtnNasa.setOnClickListener(this);

        mBtnSedac = view.findViewById(R.id.btnSedac);
        mBtnSedac.setOnClickListener(this);

        mBtnFacebook = view.findViewById(R.id.btnFacebook);
        mBtnFacebook.setOnClickListener(this);

        mBtnTwitter = view.findViewById(R.id.btnTwitter);
        mBtnTwitter.setOnClickListener(this);

        mBtnYoutube = view.findViewById(R.id.btnYoutube);
        mBtnYoutube.setOnClickListener(this);

        // The text views have no click handling of their own; registering this listener is what
        // makes them act like links.
        mTxtCredits = view.findViewById(R.id.txtCredits);
        mTxtCredits.setOnClickListener(this);

        mTxtDisclaimer = view.findViewById(R.id.txtDisclaimer);
        mTxtDisclaimer.setOnClickListener(this);

        mTxtUpdates = view.findViewById(R.id.txtUpdates);
        mTxtUpdates.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View view)
    {
        // Views are compared by reference, so a click from any view not stored in these fields
        // falls through every branch and does nothing.
        if (view == mBtnHelp)
        {
            gotoHelp();
        }
        else if (view == mBtnEmail)
        {
            gotoFeedback();
        }
        else if (view == mBtnNasa)
        {
            gotoNasa();
        }
        else if (view == mBtnSedac)
        {
            gotoSedac();
        }
        else if (view == mBtnFacebook)
        {
            gotoFacebook();
        }
        else if (view == mBtnTwitter)
        {
            gotoTwitter();
        }
        else if (view == mBtnYoutube)
        {
            gotoYoutube();
        }
        else if (view == mTxtCredits)
        {
            onCredits(view);
        }
        else if (view == mTxtDisclaimer)
        {
            onDisclaimer(view);
        }
        else if (view == mTxtUpdates)
        {
            onUpdates(view);
        }
    }

    private void gotoHelp()
    {
        // getActivity is null once the fragment is detached, and only a HazPopActivity host can
        // show help; in either other case the click is ignored.
        FragmentActivity fragActivity = getActivity();
        if (fragActivity != null && (fragActivity instanceof HazPopActivity))
        {
            ((HazPopActivity)fragActivity).showHelpFragment();
        }
    }

    private void gotoNasa()
    {
        showUrlInBrowser("https://www.nasa.gov");
    }

    private void gotoYoutube()
    {
        // Restricting the intent to one package means only that app can resolve it, so the lookup
        // below tells whether it is installed.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setPackage("com.google.android.youtube");

        String strUrl = "https://www.youtube.com/channel/UCjUjAvV7M04SxxpM5wq4fMw?view_as=public";
        intent.setData(Uri.parse(strUrl));

        // requireNonNull throws if the fragment is no longer attached to an activity.
        PackageManager packageManager = Objects.requireNonNull(getActivity()).getPackageManager();
        // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, which
        // startActivity needs for implicit intents; an empty list sends the same URL to the
        // browser instead.
        List<ResolveInfo> activities =
                packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        boolean isIntentSafe = activities.size() > 0;

        if (isIntentSafe)
        {
            // Even when an activity was found, a failure to start it falls back to opening the URL
            // without the package restriction.
            try
            {
                startActivity(intent);
            }
            catch (ActivityNotFoundException e)
            {
                showUrlInBrowser(strUrl);
            }
            catch (Exception e)
            {
                showUrlInBrowser(strUrl);
            }
        }
        else
        {
            showUrlInBrowser(strUrl);
        }
    }

    private void gotoTwitter()
    {
        final String TWITTER_HASH_TAG = "https://twitter.com/hashtag/NASAsedac";

        try
        {
            // Throws if the Twitter app is not installed
            Objects.requireNonNull(getActivity()).getPackageManager()
                    .getPackageInfo("com.twitter.android", 0);
            // Once the package lookup succeeds, a plain ACTION_VIEW of the web URL is sent with no
            // package set, so the system picks the handler; NEW_TASK starts it in its own task.
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(TWITTER_HASH_TAG));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        catch (Exception e)
        {
            // Any exception lands here, including the package-not-found error from the lookup
            // above, and the hashtag page is opened generically.
            showUrlInBrowser(TWITTER_HASH_TAG);
        }
    }

    private void gotoFacebook()
    {
        try
        {
            // The custom-scheme URI resolves only if some installed app registered that scheme;
            // otherwise startActivity throws and the web page is opened instead.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("fb://profile/215856391819899")));
        }
        catch (Exception e)
        {
            showUrlInBrowser("https://www.facebook.com/socioeconomicdataandappsctr");
        }
    }

    private void gotoSedac()
    {
        showUrlInBrowser("http://sedac.ciesin.columbia.edu");
    }

    private void gotoFeedback()
    {
        isMailClientPresent(HazpopApplication.getAppContext());

        Intent intent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 MIME type limits the handlers to apps that declare they send mail.
        intent.setType("message/rfc822");

        // EXTRA_EMAIL takes an array of recipient addresses, here holding the single support
        // address.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.support_email_uri)} );
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.support_email_subject));
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.support_email_default_text));

        try
        {
            // Wrapping in a chooser makes the user pick a client each time; when nothing can
            // handle the intent, ActivityNotFoundException is caught below.
            startActivity(Intent.createChooser(intent, "Choose Email client :"));
        }
        catch (android.content.ActivityNotFoundException ex)
        {
            // The dialog is built from getActivity, so this path needs the fragment to still be
            // attached.
            AlertDialog.Builder alert = new AlertDialog.Builder( getActivity() );

            alert.setTitle("Oops");
            alert.setMessage("Sorry, cannot send email.  Please make sure you have email client installed.");
            alert.setCancelable(false);
            alert.setNeutralButton("OK", null);
            alert.show();
        }
        catch (Exception excpt)
        {
            AlertDialog.Builder alert = new AlertDialog.Builder( getActivity() );

            alert.setTitle("Oops");
            alert.setMessage("Sorry, cannot send email.");
            alert.setCancelable(false);
            alert.setNeutralButton("OK", null);
            alert.show();
        }
    }

    /**
     * Returns true when at least one activity can handle an ACTION_SEND of type message/rfc822,
     * using the same intent shape as gotoFeedback.
     */
    private boolean isMailClientPresent(Context context)
    {
        boolean status = false;

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");

        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
        if (activities.size() != 0)
        {
            status = true;
        }

        return status;
    }

    /**
     * Any activity that handles ACTION_VIEW for the URI may open it, not only a browser.
     */
    private void showUrlInBrowser(String strUrl)
    {
        Uri uri = Uri.parse(strUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    /**
     * Credits, disclaimer and updates all share the same popup and differ only in the string
     * resource shown.
     */
    private void onCredits(View view)
    {
        showHelpTextForView(getString(R.string.help_text_credits), view);
    }

    private void onDisclaimer(View view)
    {
        showHelpTextForView(getString(R.string.help_text_disclaimer), view);
    }

    private void onUpdates(View view)
    {
        showHelpTextForView(getString(R.string.help_text_updates), view);
    }

    private void showHelpTextForView(String txt, View view)
    {
        // The parent is null because the PopupWindow, not a view hierarchy, hosts this view.
        View popupView = getLayoutInflater().inflate(R.layout.hazpop_info, null);

        // The popup is focusable and accepts outside touches, so a tap outside or the back key
        // closes it. A background is also set, which older platform versions need before outside
        // touches dismiss a popup.
        final PopupWindow popup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setOutsideTouchable(true);
        popup.setFocusable(true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        // The header text comes from the layout; only its gravity is changed here.
        TextView tv = popupView.findViewById(R.id.txtHazpopInfoHeader);
        tv.setGravity(Gravity.CENTER_HORIZONTAL);

        tv = popupView.findViewById(R.id.txtHazpopInfoDetail);
        tv.setText(txt);

        Button btn = popupView.findViewById(R.id.btnOk);
        btn.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Dismiss the popup window
                popup.dismiss();
            }
        });

        // The popup is anchored just below the clicked view, shifted 10 pixels right and 10 pixels
        // down.
        popup.showAsDropDown(view, 10, 10);
    }

}
