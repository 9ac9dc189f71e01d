/*
 * One recorded click task: a name, the timing Runner plays it with and the ordered screen points.
 * TaskStore writes each task as one JSON object with toJson and reads it back with fromJson, so a
 * saved task loads with the same id, name, timings and points.
 */
package com.dalrolor.autoclicker;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 任务 = 名称 + 节奏参数 + 点位列表。
 */
public class Task {

    /** 屏幕坐标点（像素）。 */
    public static class Pt {
        public int x, y;

        public Pt(int x, int y) { this.x = x; this.y = y; }

        public Pt copy() { return new Pt(x, y); }
    }

    public String id;
    public String name;
    public int loopIntervalMs = 600;
    public int doubleGapMs = 90;
    public int tapDurationMs = 60;
    public final List<Pt> points = new ArrayList<>();

    public Task(String name) {
        this.id = UUID.randomUUID().toString();
        this.name = name;
    }

    public List<Pt> copyPoints() {
        List<Pt> copy = new ArrayList<>();
        for (Pt p : points) copy.add(p.copy());
        return copy;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", id);
        o.put("name", name);
        o.put("loop", loopIntervalMs);
        o.put("gap", doubleGapMs);
        o.put("tap", tapDurationMs);
        JSONArray arr = new JSONArray();
        for (Pt p : points) arr.put(new JSONArray().put(p.x).put(p.y));
        o.put("points", arr);
        return o;
    }

    public static Task fromJson(JSONObject o) {
        Task t = new Task(o.optString("name"));
        t.id = o.optString("id", t.id);
        t.loopIntervalMs = o.optInt("loop", t.loopIntervalMs);
        t.doubleGapMs = o.optInt("gap", t.doubleGapMs);
        t.tapDurationMs = o.optInt("tap", t.tapDurationMs);
        JSONArray arr = o.optJSONArray("points");
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONArray p = arr.optJSONArray(i);
            if (p != null) t.points.add(new Pt(p.optInt(0), p.optInt(1)));
        }
        return t;
    }
}
