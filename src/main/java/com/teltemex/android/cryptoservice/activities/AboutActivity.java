/*
 * Shows the installed version name and, on request, a dialog with license text read from an app
 * asset. onCreate fills the version label and keeps the application object. activateHiddenMenu
 * uses that object to switch on the hidden stop button, which the main screen shows on its next
 * resume. showLicenses reads the asset through readLicenseFile and renders the result as HTML with
 * clickable links.
 */
package com.teltemex.android.cryptoservice.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.teltemex.android.cryptoservice.Constants;
import com.teltemex.android.cryptoservice.CryptoServiceApplication;
import com.teltemex.android.cryptoservice.R;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * This class shows some basic information about this app.
 * It also provides functionality to show a dialog with the licenses
 * read from the app's assets.
 *
 * @see android.app.Activity
 *
 */
public class AboutActivity extends Activity {

    /**
     * Assigned at the end of onCreate and used only by activateHiddenMenu.
     */
    private CryptoServiceApplication app;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        getActionBar().setIcon(R.drawable.ic_info_outline_black_48dp);

        setVersionLabel();

        app = (CryptoServiceApplication) getApplication();
    }



    private void setVersionLabel() {
        // Shown as the version when the package lookup fails.
        String versionName = getString(R.string.unknown);
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        TextView appVersion = (TextView) findViewById(R.id.version);
        appVersion.setText(versionName);
    }


    /**
     * Takes a View so it can be bound as a click handler. activateButton is called only while the
     * hidden button is not yet enabled, so taps after that do nothing.
     */
    public void activateHiddenMenu(View view) {
        if (!app.showHiddenStopButton()) {
            app.activateButton();
        }
    }



    // Show the licenses in a dialog
    public void showLicenses(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.licenses_title));
        LayoutInflater inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        // No parent is given, because the dialog takes the view through setView below.
        View dialogView = inflater.inflate(R.layout.dialog_fragment, null);

        String licenses = readLicenseFile(Constants.LICENSE_FILE_NAME);
        TextView licenseTextView = (TextView) dialogView.findViewById(R.id.dialog_text);
        // Without this movement method, links in the HTML would be drawn but could not be tapped.
        licenseTextView.setMovementMethod(LinkMovementMethod.getInstance());
        licenseTextView.setText(Html.fromHtml(licenses));

        builder.setView(dialogView);
        builder.setCancelable(true);
        builder.show();
    }


    // read license
    private String readLicenseFile(String filename) {
        AssetManager assetManager = this.getAssets();
        StringBuilder buf = new StringBuilder();

        String line;
        // The three resources are closed in reverse order of opening, whether reading ends
        // normally or by an exception.
        try (InputStream inputStream = assetManager.open(filename);
             InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
             BufferedReader in = new BufferedReader(inputStreamReader)) {
            while ((line = in.readLine()) != null) {
                buf.append(line);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            // Return what was read so far
        }

        return buf.toString();
    }

}
