/*
 * Decides which screen to open at startup from the settings held in LKApp.instance.settings.
 * launchAppropriateScreen checks setup steps in a fixed order and starts the first one still due.
 * routeToMainScreen calls it and, only when no setup screen was needed, opens the pending, intro
 * or home screen. Every intent gets FLAG_ACTIVITY_NEW_TASK, so the stored context need not be an
 * activity.
 */
package com.telbeto.limekast.core.database;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.telbeto.limekast.R;
import com.telbeto.limekast.activities.EmailVerificationActivity;
import com.telbeto.limekast.activities.FirstActivity;
import com.telbeto.limekast.activities.FirstScreenIntroHelp;
import com.telbeto.limekast.activities.HomeActivity;
import com.telbeto.limekast.activities.MobileVerificaionActivity;
import com.telbeto.limekast.activities.PendingActivity;
import com.telbeto.limekast.activities.ProfileActivity;
import com.telbeto.limekast.activities.SettingMapsActivity;
import com.telbeto.limekast.activities.UserAppRoleChooserActivity;
import com.telbeto.limekast.core.LKApp;
import com.telbeto.limekast.media.IntroStatusChecker;
import com.telbeto.limekast.models.ExtraField;

import java.util.ArrayList;

public abstract class ScreenRouter {

    private Context context = null;

    public ScreenRouter(final Context context)
    {
        this.context = context;
    }

    /**
     * Returns false after starting a setup screen and true when none applies. The first condition
     * that holds wins, so the order sets priority: mobile verification, email, location, role,
     * profile update, then an empty mobile field.
     */
    public boolean launchAppropriateScreen()
    {
        Intent intent = null;

        if(LKApp.instance.settings.userId == 0 && LKApp.instance.settings.mobileVerificationRequired)
        {
            KastDatabase db = new KastDatabase(LKApp.instance);
            ArrayList<ExtraField> fields = db.getProfileExtraInfos(1);
            // With no type 1 extra fields, the user goes to FirstActivity instead of the
            // verification screen.
            if(fields == null || fields.size() ==  0)
            {
                intent = new Intent(context, FirstActivity.class);
            }
            else
            {
                intent = new Intent(context, MobileVerificaionActivity.class);
            }
        }

        else if(LKApp.instance.settings.emailVerificationRequired && !LKApp.instance.settings.emailVerified)
        {
            intent = new Intent(context, EmailVerificationActivity.class);
        }
        else if(LKApp.instance.settings.locationRequired && LKApp.instance.settings.locationId ==  0)
        {
            intent = new Intent(context, SettingMapsActivity.class);
            intent.putExtra("activityFrom", "Setting");
        }
        else if(LKApp.instance.settings.roleSelectionRequired && LKApp.instance.settings.userRoleId == 0)
        {



            intent = new Intent(context, UserAppRoleChooserActivity.class);

        }
        else if(LKApp.instance.settings.profile.updateRequired)
        {
            // Settings are reloaded and the profile prepared before ProfileActivity opens.
            LKApp.instance.settings.load();
            LKApp.instance.settings.prepareProfile();

            intent = new Intent(context, ProfileActivity.class);
            intent.putExtra("FROM",   ProfileActivity.LaunchSource.Flash.toString());

        }
        else
        {
            KastDatabase db = new KastDatabase(LKApp.instance);
            ArrayList<ExtraField> fields = db.getProfileExtraInfos(1);
            // Reached only when every earlier check passed: an empty value in the first type 1
            // field still sends the user to mobile verification.
            if(fields != null && fields.size() !=  0 && fields.get(0).value.isEmpty())
            {
                intent = new Intent(context, MobileVerificaionActivity.class);
            }
        }

        boolean result = true;
        if(intent != null)
        {

            result = false;
            intent.putExtra("FromPending", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        else
        {
            // When nothing is left to set up, status 5 becomes 1 both in the database and in
            // memory. For example, status 5 with all checks passing ends as status 1 and the
            // method returns true.
            if(LKApp.instance.settings.registrationStatus ==  5)
            {
                Bundle bundle =  new Bundle();
                bundle.putInt("regstatus", 1);
                KastDatabase db = new KastDatabase(this.context);
                db.updateDeviceRegistration(bundle);
                LKApp.instance.settings.registrationStatus = 1;
            }
        }

        return result;
    }

    /**
     * Always returns true. An outdated version stops at the pending screen; a false result from
     * launchAppropriateScreen means a setup screen is already open, so nothing more is started.
     */
    public boolean routeToMainScreen()
    {
        // A version past its supported period goes no further than the update prompt.
        if(LKApp.instance.settings.isOutdated())
        {
            LKApp.instance.openPendingScreen();
            return true;
        }
        if(this.launchAppropriateScreen())
        {
            // Registration statuses 3 to 6 lead to PendingActivity instead of the home screen.
            if (LKApp.instance.settings.registrationStatus == 3 || LKApp.instance.settings.registrationStatus == 4 || LKApp.instance.settings.registrationStatus == 5 || LKApp.instance.settings.registrationStatus == 6)
            {
                Intent intent = new Intent(this.context, PendingActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.context.startActivity(intent);

            }
            else {
                // On first launch nothing is started here when the intro checker returns true.
                // Otherwise the resource flags choose intro help, FirstActivity for a user without
                // an id, or the home screen, and firstLaunch is cleared in memory.
                if (LKApp.instance.settings.firstLaunch) {
                    IntroStatusChecker checker = new IntroStatusChecker(this.context);
                    if (!checker.check()) {

                        Intent intent;
                        if(this.context.getString(R.string.config_hasintrohelp).equals("1"))
                        {
                            intent = new Intent(this.context, FirstScreenIntroHelp.class);
                        }
                        else if(this.context.getString(R.string.config_showmobilereg).equals("1") && LKApp.instance.settings.userId == 0)
                        {
                            intent = new Intent(this.context, FirstActivity.class);
                        }
                        else
                        {
                            intent = new Intent(this.context, HomeActivity.class);
                            intent.putExtra("FragmentToPlace", "SubscribedChannel");
                        }
                        LKApp.instance.settings.firstLaunch = false;
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        this.context.startActivity(intent);
                    }
                } else {

                    Intent intent = new Intent(this.context, HomeActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("FragmentToPlace", "SubscribedChannel");
                    this.context.startActivity(intent);
                }
            }
        }

        return true;
    }
}
