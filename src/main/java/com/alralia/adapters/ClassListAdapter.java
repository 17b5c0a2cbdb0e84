package com.alralia.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alralia.model.ClassSession;

import java.util.List;

/**
 * Filas de las clases colectivas de un dia.
 */
public class ClassListAdapter extends BaseAdapter {

    public interface ItemClickListener {
        void onItemClick(ClassSession classItem);
    }

    private final Activity activity;
    private final List<ClassSession> classes;
    private ItemClickListener listener;

    public ClassListAdapter(Activity activity, List<ClassSession> classes) {
        this.activity = activity;
        this.classes = classes;
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return classes.size();
    }

    @Override
    public Object getItem(int position) {
        return classes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return classes.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(activity);
        final ClassSession session = classes.get(position);
        row.setText(session.name + "\n" + session.startTime + " - " + session.endTime);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onItemClick(session);
            }
        });
        return row;
    }
}
