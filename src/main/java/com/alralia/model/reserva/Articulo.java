package com.alralia.model.reserva;

public class Articulo {
	public String nombre;
	public int id;
	public float importe;
	public boolean pagado;	// si false, simplemente se muestra al usuario y no lo añadimos al calcular el importe total
	public float sesiones;
}
