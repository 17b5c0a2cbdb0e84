package com.alralia.model;

/**
 * Clase colectiva de un dia.
 */
public class ClassSession {
    public int id;
    public String name;
    public String startTime;
    public String endTime;
}
