package com.sybedor.miravik.services;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One way of doing a service procedure: a title and its steps. Each step is a map with a "text"
 * and an "icon" key (drive, foot-press, look, key-turn, finger-press, finger-release, wait).
 */
public class ServiceReportOption implements Serializable {
    public String title = "";
    public List<HashMap<String, String>> steps = new ArrayList<>();
}
