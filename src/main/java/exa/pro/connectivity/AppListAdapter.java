package exa.pro.connectivity;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import exa.pro.callback.PermissionCallback;
import exa.pro.ubs.r.R;

/**
 * Rows of icon, name and a check box that shows whether the callback allows the package; ticking
 * the box grants it, unticking denies it. It is built off the UI thread, so rows are only made in
 * getView.
 */
public class AppListAdapter extends BaseAdapter {
    private final PermissionCallback callback;
    private final List<AppEntry> apps;

    public AppListAdapter(PermissionCallback callback, List<AppEntry> apps) {
        this.callback = callback;
        this.apps = apps;
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public Object getItem(int position) {
        return apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(parent.getContext()).inflate(R.layout.app_list_item, parent, false);
        }
        final AppEntry app = apps.get(position);
        ((ImageView) row.findViewById(R.id.imageView)).setImageDrawable(app.getIcon());
        ((TextView) row.findViewById(R.id.textView)).setText(app.getAppName());
        CheckBox checkBox = row.findViewById(R.id.checkBox);
        // A recycled row still carries the listener of the package it showed before.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(callback.isAllowed(app.getPackageName()));
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    callback.onGranted(app.getPackageName());
                } else {
                    callback.onDenied(app.getPackageName());
                }
            }
        });
        return row;
    }
}
