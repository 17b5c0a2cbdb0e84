/*
 * Adapts one day's collective class sessions to inflated rows showing the name, the start and end
 * times and an image loaded by ImageLoader. Row taps forward the session to an optional
 * ItemClickListener.
 */
package com.alralia.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alralia.R;
import com.alralia.gestores.ImageLoader;
import com.alralia.model.ClassSession;

import java.util.List;

/**
 * Filas de las clases colectivas de un dia: nombre, horario e imagen de la actividad.
 */
public class ClassListAdapter extends BaseAdapter {

    public interface ItemClickListener {
        void onItemClick(ClassSession classItem);
    }

    private final Activity activity;
    private final List<ClassSession> classes;
    private final ImageLoader imageLoader;
    private ItemClickListener listener;

    public ClassListAdapter(Activity activity, List<ClassSession> classes) {
        this.activity = activity;
        this.classes = classes;
        // One ImageLoader per adapter, created from the activity, serves every row.
        imageLoader = new ImageLoader(activity);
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
        // A recycled row is reused as is, and all its fields are rewritten below.
        View row = convertView != null ? convertView
                : LayoutInflater.from(activity).inflate(R.layout.fila_clase, parent, false);
        final ClassSession session = classes.get(position);
        ((TextView) row.findViewById(R.id.nombreClase)).setText(session.name);
        ((TextView) row.findViewById(R.id.horaClase)).setText(session.startTime + " - " + session.endTime);
        // The image is requested by session id together with its imageVersion, with the row's
        // progress bar passed alongside the image view.
        imageLoader.displayImageById(session.id, (ImageView) row.findViewById(R.id.imagenClase),
                (ProgressBar) row.findViewById(R.id.progresoClase), session.imageVersion, 0);
        // The listener is set again on every bind so a recycled row reports its current session;
        // taps are ignored while no listener is set.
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
