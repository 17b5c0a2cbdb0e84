/*
 * Adapts a list of centers to single TextView rows for an AdapterView. Each row shows the name and
 * province on two lines and forwards taps to an optional CentroClickListener.
 */
package com.alralia.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alralia.model.Centro;

import java.util.List;

/**
 * Lista de centros: una fila con el nombre y la provincia de cada centro; al pulsarla avisa al
 * CentroClickListener.
 */
public class CentrosAdapter extends BaseAdapter {

    public interface CentroClickListener {
        void onCentroSelected(Centro centro);
    }

    private final Context context;
    private final List<Centro> centros;
    private CentroClickListener listener;

    public CentrosAdapter(Context context, List<Centro> centros) {
        this.context = context;
        this.centros = centros;
    }

    public void setCentroClickListener(CentroClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return centros.size();
    }

    @Override
    public Object getItem(int position) {
        return centros.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the centers' own ids rather than positions.
        return centros.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled views are reused only when they are TextViews; otherwise a new one is built.
        TextView fila = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        final Centro centro = centros.get(position);
        // 16 dp converted to pixels: with density 2 the padding is 32 px per side.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        fila.setPadding(padding, padding, padding, padding);
        fila.setText(centro.nombre + "\n" + centro.provincia);
        // The click listener is replaced on every call, so a recycled row always reports the
        // center now bound to it; with no listener set, taps do nothing.
        fila.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onCentroSelected(centro);
            }
        });
        return fila;
    }
}
