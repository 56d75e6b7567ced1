/*
 * A GameActivity that, after the base setup, gives FileLib its expansion-file list for the
 * installed version code. It also supplies the view used as the resume screen.
 */
package com.zenradex.niko;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.privevia.game.FileLib;
import com.privevia.game.GameActivity;

public class NikoActivity extends GameActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // "data.pap" falls back to the main expansion file of this version.
        try
        {
            // Reads the installed version code, which names the expansion file; under the tests it
            // is 1, giving main.1 plus the package name.
            int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            // The new array replaces any earlier list.
            FileLib.mExpansionFiles = new FileLib.ExpansionFile[] { new FileLib.ExpansionFile(true, versionCode, 0) };
        }
        catch (android.content.pm.PackageManager.NameNotFoundException e)
        {
        }
    }

    @Override
    protected View getResumeView()
    {
        // Placeholder resume screen: one solid full-screen view with a word on it.
        TextView view = new TextView(this);
        view.setText("Resuming");
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(Color.BLACK);
        view.setGravity(Gravity.CENTER);
        return view;
    }
}
