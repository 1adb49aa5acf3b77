package com.telbeto.limekast.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.telbeto.limekast.R;
import com.telbeto.limekast.activities.base.BaseActivity;
import com.telbeto.limekast.adapters.ItemListAdapter;
import com.telbeto.limekast.core.database.KastDatabase;
import com.telbeto.limekast.models.ChannelForm;

import java.util.ArrayList;

/**
 * Lets the author choose the form of a new kast among the channel's forms; the choice is returned
 * as the "fromItem" extra. Channels whose kasts may also be plain offer "No form" (id 0) first;
 * form-only channels (types 3 and 7) do not. Back returns without a result.
 */
public class FormSelectActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_select);
        Toolbar toolbar = (Toolbar) findViewById(R.id.fs_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");

        long serverChannelId = getIntent().getLongExtra("serverChannelID", 0);
        int channelType = getIntent().getIntExtra("channelType", 0);
        ArrayList<ChannelForm> forms = new ArrayList<ChannelForm>();
        if (channelType != 3 && channelType != 7) {
            ChannelForm noForm = new ChannelForm();
            noForm.id = 0;
            noForm.title = getString(R.string.form_select_none);
            noForm.source = "";
            forms.add(noForm);
        }
        forms.addAll(new KastDatabase(this).getChannelForms(serverChannelId));

        ListView formList = (ListView) findViewById(R.id.fs_formlist);
        formList.setAdapter(new ItemListAdapter(this, forms));
        formList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent result = new Intent();
                result.putExtra("fromItem", (ChannelForm) parent.getItemAtPosition(position));
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
