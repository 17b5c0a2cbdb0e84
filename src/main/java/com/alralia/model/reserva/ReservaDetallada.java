/*
 * Carries a booking offer between screens as a Parcelable. writeToParcel and the Parcel
 * constructor must handle the same fields in the same order, because a Parcel has no keys. Each
 * list is written as its size followed by the fields of each element, and each boolean is written
 * as an int, 1 or 0. Adding a field to this class, DuracionOpcion or Articulo therefore needs the
 * same change in both places.
 */
package com.alralia.model.reserva;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Oferta de reserva para una fecha y hora: actividad, zona, duraciones con su precio, articulos y
 * formas de pago disponibles.
 */
public class ReservaDetallada implements Parcelable {
    public int actividadId;
    public String actividad;
    public int zonaId;
    public String zona;
    public String fechaHoraDeseada;
    public List<DuracionOpcion> duraciones = new ArrayList<>();
    public List<Articulo> articulos = new ArrayList<>();
    public boolean tarjetaDisponible;
    public boolean paypalDisponible;
    public boolean recepcionDisponible;
    public float creditoDisponible;
    public float sesionesBono;

    public ReservaDetallada() {
    }

    protected ReservaDetallada(Parcel in) {
        actividadId = in.readInt();
        actividad = in.readString();
        zonaId = in.readInt();
        zona = in.readString();
        fechaHoraDeseada = in.readString();
        // The size written by writeToParcel. For example, 2 means two groups of int, float and
        // float follow, one group for each duration.
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            DuracionOpcion d = new DuracionOpcion();
            d.duracion = in.readInt();
            d.precio = in.readFloat();
            d.sesiones = in.readFloat();
            duraciones.add(d);
        }
        n = in.readInt();
        for (int i = 0; i < n; i++) {
            Articulo a = new Articulo();
            a.id = in.readInt();
            a.nombre = in.readString();
            a.importe = in.readFloat();
            // Only 1 reads as true, matching the 1 or 0 that writeToParcel stores.
            a.pagado = in.readInt() == 1;
            a.sesiones = in.readFloat();
            articulos.add(a);
        }
        tarjetaDisponible = in.readInt() == 1;
        paypalDisponible = in.readInt() == 1;
        recepcionDisponible = in.readInt() == 1;
        creditoDisponible = in.readFloat();
        sesionesBono = in.readFloat();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(actividadId);
        dest.writeString(actividad);
        dest.writeInt(zonaId);
        dest.writeString(zona);
        dest.writeString(fechaHoraDeseada);
        // The size goes first so the constructor knows how many element groups to read before the
        // next list starts.
        dest.writeInt(duraciones.size());
        for (DuracionOpcion d : duraciones) {
            dest.writeInt(d.duracion);
            dest.writeFloat(d.precio);
            dest.writeFloat(d.sesiones);
        }
        dest.writeInt(articulos.size());
        for (Articulo a : articulos) {
            dest.writeInt(a.id);
            dest.writeString(a.nombre);
            dest.writeFloat(a.importe);
            dest.writeInt(a.pagado ? 1 : 0);
            dest.writeFloat(a.sesiones);
        }
        // These three flags must stay in this order, card, PayPal and then reception, as the
        // constructor reads them.
        dest.writeInt(tarjetaDisponible ? 1 : 0);
        dest.writeInt(paypalDisponible ? 1 : 0);
        dest.writeInt(recepcionDisponible ? 1 : 0);
        dest.writeFloat(creditoDisponible);
        dest.writeFloat(sesionesBono);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable requires this CREATOR; it hands the parcel to the constructor that reads the
     * fields back in order.
     */
    public static final Creator<ReservaDetallada> CREATOR = new Creator<ReservaDetallada>() {
        @Override
        public ReservaDetallada createFromParcel(Parcel in) {
            return new ReservaDetallada(in);
        }

        @Override
        public ReservaDetallada[] newArray(int size) {
            return new ReservaDetallada[size];
        }
    };
}
