/*
 * One duration choice: minutes, a money price and a session cost.
 */
package com.alralia.model.reserva;

public class DuracionOpcion {
	public int duracion;
	public float precio;
	public float sesiones;
}
