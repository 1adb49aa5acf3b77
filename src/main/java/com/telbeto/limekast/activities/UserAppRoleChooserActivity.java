package com.telbeto.limekast.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.telbeto.limekast.R;
import com.telbeto.limekast.activities.base.BaseActivity;
import com.telbeto.limekast.core.ConfigLoader;
import com.telbeto.limekast.core.LKApp;
import com.telbeto.limekast.core.SettingsStore;
import com.telbeto.limekast.core.database.XmppHandler;
import com.telbeto.limekast.model.AppRole;

import java.util.ArrayList;

/**
 * Lists the app roles the server offers. A tap posts the chosen role the way the XMPP handler
 * does for a single role; once the server accepted it the settings are reloaded and, opened by
 * the router (FromPending), the app routes on. The list follows the roles the server pushes
 * (LKAPP.PROFILE.FORM.CHANGE); a role assigned meanwhile (the only one) also moves on.
 */
public class UserAppRoleChooserActivity extends BaseActivity {

    ArrayList<AppRole> roles = new ArrayList<>();
    final ArrayList<String> names = new ArrayList<>();
    ArrayAdapter<String> adapter;

    final BroadcastReceiver rolesChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isFinishing()) {
                return;
            }
            LKApp.instance.settings.load();
            if (LKApp.instance.settings.userRoleId != 0) {
                onRoleSaved();
            } else {
                showRoles();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_app_role_chooser);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.title_activity_role);

        ListView list = (ListView) findViewById(R.id.list);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names);
        list.setAdapter(adapter);
        showRoles();
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                XmppHandler.submitAppRole(roles.get(position).roleId, roles, new Runnable() {
                    @Override
                    public void run() {
                        LKApp.instance.settings.load();
                        onRoleSaved();
                    }
                });
            }
        });
        toggleReceiver(rolesChanged, new IntentFilter("LKAPP.PROFILE.FORM.CHANGE"), true);
    }

    void showRoles() {
        roles = new ConfigLoader(this).getAppRoles();
        names.clear();
        for (AppRole role : roles) {
            names.add(role.roleName);
        }
        adapter.notifyDataSetChanged();
    }

    void onRoleSaved() {
        if (getIntent().getBooleanExtra("FromPending", false)) {
            new SettingsStore(this).routeToMainScreen();
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        toggleReceiver(rolesChanged, true);
        super.onDestroy();
    }
}
