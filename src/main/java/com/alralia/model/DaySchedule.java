package com.alralia.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Clases colectivas de un dia.
 */
public class DaySchedule {
    public String title;
    public List<ClassSession> classes = new ArrayList<>();
}
