/*
 * Backs a list of checkboxes, one per booking article, and tracks which boxes are ticked in
 * seleccionados. The constructor pre-selects paid articles. Each bind syncs the box with that list
 * and installs a listener that updates the list and reports the whole selection to the optional
 * listener.
 */
package com.alralia.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.alralia.model.reserva.Articulo;

import java.util.ArrayList;
import java.util.List;

/**
 * Articulos de una reserva, cada uno con una casilla (los pagados, marcados al principio);
 * getArticulos da los marcados.
 */
public class ArticulosAdapter extends RecyclerView.Adapter<ArticulosAdapter.ViewHolder> {

    public interface OnArticuloSelectedListener {
        void onArticulosSelected(List<Articulo> articulos);
    }

    private final Context context;
    private final List<Articulo> articulos;
    /**
     * Live selection shared with callers: getArticulos and the listener both receive this same
     * list, not a snapshot.
     */
    private final List<Articulo> seleccionados = new ArrayList<>();
    private OnArticuloSelectedListener listener;

    public ArticulosAdapter(Context context, List<Articulo> articulos) {
        this.context = context;
        this.articulos = articulos;
        // los articulos pagados (obligatorios) ya cuentan en el total: salen marcados
        for (Articulo articulo : articulos)
            if (articulo.pagado)
                seleccionados.add(articulo);
    }

    public void setOnArticuloSelectedListener(OnArticuloSelectedListener listener) {
        this.listener = listener;
    }

    public List<Articulo> getArticulos() {
        return seleccionados;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each row is a bare CheckBox built in code, with no layout inflation.
        return new ViewHolder(new CheckBox(context));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Articulo articulo = articulos.get(position);
        // Clearing the listener first stops setChecked on a recycled box from firing the previous
        // article's listener and corrupting the selection.
        holder.casilla.setOnCheckedChangeListener(null);
        holder.casilla.setText(articulo.nombre + " - " + articulo.importe + "€");
        // The checked state comes from the selection list via contains, not from the recycled
        // view.
        holder.casilla.setChecked(seleccionados.contains(articulo));
        holder.casilla.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Ticking appends and unticking removes the first matching entry, so the list
                // keeps tick order.
                if (isChecked)
                    seleccionados.add(articulo);
                else
                    seleccionados.remove(articulo);
                if (listener != null)
                    listener.onArticulosSelected(seleccionados);
            }
        });
    }

    @Override
    public int getItemCount() {
        return articulos.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final CheckBox casilla;

        ViewHolder(CheckBox casilla) {
            super(casilla);
            this.casilla = casilla;
        }
    }
}
