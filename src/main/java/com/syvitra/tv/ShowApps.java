/*
 * Activity that lists every launchable app on the device, meaning activities matching ACTION_MAIN
 * with CATEGORY_LAUNCHER, showing icon, label and package name, and starts the app the user taps.
 * onCreate calls showApps, which must run loadApps before loadListView because the adapter reads
 * the apps list, then addClickListener, which needs both list and manager.
 */
package com.syvitra.tv;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class ShowApps  extends AppCompatActivity {

    /******* Data Models *****/
    public class AppDetail {
        CharSequence label;
        /**
         * Package name, not the label; the click handler launches the app through it.
         */
        CharSequence name;
        Drawable icon;
    }

    /******* Attributes *****/
    private List <AppDetail> apps;
    private PackageManager manager;
    private ListView list;

    /******* Utilities *****/
    private void loadListView() {

        list = findViewById(R.id.apps_list);

        // getView reads the apps list by position directly instead of through getItem.
        ArrayAdapter adapter = new ArrayAdapter <AppDetail> (this, R.layout.app_list_item, apps) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                // Reuses the recycled row view and inflates a new one only when none is offered.
                if (convertView == null) convertView = getLayoutInflater().inflate(R.layout.app_list_item, null);
                ((ImageView)convertView.findViewById(R.id.item_app_icon)).setImageDrawable(apps.get(position).icon);
                ((TextView)convertView.findViewById(R.id.item_app_label)).setText(apps.get(position).label);
                ((TextView)convertView.findViewById(R.id.item_app_name)).setText(apps.get(position).name);
                return convertView;
            }
        };

        list.setAdapter(adapter);
    }

    private void loadApps() {

        manager = getPackageManager();
        apps = new ArrayList <AppDetail> ();

        Intent i = new Intent(Intent.ACTION_MAIN, null);
        i.addCategory(Intent.CATEGORY_LAUNCHER);

        // One ResolveInfo per launcher activity, so a package with two launcher activities appears
        // twice with the same name, and both rows launch the package's default launch intent.
        List <ResolveInfo> availableActivities = manager.queryIntentActivities(i, 0);
        for(ResolveInfo ri:availableActivities) {

            AppDetail app = new AppDetail();
            app.label = ri.loadLabel(manager);
            app.name = ri.activityInfo.packageName;
            app.icon = ri.activityInfo.loadIcon(manager);
            apps.add(app);
        }
    }

    private void addClickListener () {

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView <?> adapterView, View view, int i, long l) {

                // The click position indexes apps, which holds rows in the same order the adapter
                // shows them.
                Intent intent = manager.getLaunchIntentForPackage(apps.get(i).name.toString());
                startActivity(intent);
            }
        });
    }

    public void showApps() {

        loadApps();
        loadListView();
        addClickListener();
    }

    @Override
    protected void onCreate (Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_show_apps);
        showApps();
        getSupportActionBar().setTitle("List Apps");
    }
}
