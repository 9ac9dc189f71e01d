/*
 * Keeps the click tasks in memory, loaded once from a JSON file in the app's private files
 * directory and rewritten in full after every add, remove or touch. The current task id, repeat
 * rounds, floating bar position and keep-alive flag live in SharedPreferences instead. The single
 * instance is created lazily by get. Mutating methods are synchronized and save before returning,
 * while the preference setters use apply and return before the write reaches disk.
 */
package com.dalrolor.autoclicker;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 极简存储：全部任务 -> 一个 JSON 文件；当前任务/轮数/悬浮条位置 -> SharedPreferences。
 */
public class TaskStore {

    private static final String TAG = "TaskStore";
    private static final String PREF = "click_prefs";
    private static final String KEY_CURRENT = "current_task";
    private static final String KEY_ROUNDS = "repeat_rounds";
    private static final String KEY_BAR_X = "bar_x";
    private static final String KEY_BAR_Y = "bar_y";

    private static TaskStore instance;

    /**
     * Binds the instance to the application context, so the first caller decides the file and
     * preferences used for the rest of the process.
     */
    public static synchronized TaskStore get(Context c) {
        if (instance == null) instance = new TaskStore(c.getApplicationContext());
        return instance;
    }

    private final File file;
    private final SharedPreferences pref;
    /**
     * All reads use this list and save writes it back. find hands out these same Task objects, so
     * an edit to one persists only after touch or another save.
     */
    private final List<Task> tasks = new ArrayList<>();

    private TaskStore(Context c) {
        file = new File(c.getFilesDir(), "click_tasks.json");
        pref = c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        load();
    }

    /**
     * A missing file or a missing "tasks" array leaves the list empty, and non-object entries are
     * skipped. A parse or IO failure is logged, keeps whatever tasks were added before it, and moves
     * the file aside to click_tasks.json.bad so that the next save does not overwrite it.
     */
    private void load() {
        tasks.clear();
        if (!file.exists()) return;
        try {
            JSONObject root = new JSONObject(readFile(file));
            JSONArray arr = root.optJSONArray("tasks");
            if (arr == null) return;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o != null) tasks.add(Task.fromJson(o));
            }
        } catch (Exception e) {
            Log.w(TAG, "load failed", e);
            file.renameTo(new File(file.getPath() + ".bad"));
        }
    }

    /**
     * Collects all bytes in 4 KB chunks before decoding as UTF-8, so a multi-byte character split
     * across two chunks still decodes correctly.
     */
    private static String readFile(File f) throws Exception {
        FileInputStream in = new FileInputStream(f);
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
            return new String(bo.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    /**
     * Overwrites the whole file each time. Failures are only logged, so callers get no signal that
     * nothing was written.
     */
    public synchronized void save() {
        try {
            JSONObject root = new JSONObject();
            JSONArray arr = new JSONArray();
            for (Task t : tasks) arr.put(t.toJson());
            root.put("tasks", arr);
            root.put("current", currentId());
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(root.toString().getBytes(StandardCharsets.UTF_8));
                out.flush();
            } finally {
                out.close();
            }
        } catch (Exception e) {
            Log.w(TAG, "save failed", e);
        }
    }

    public synchronized List<Task> tasks() {
        // The list is new, but the Task objects inside it are shared with the store.
        return new ArrayList<>(tasks);
    }

    public synchronized Task find(String id) {
        if (id == null) return null;
        for (Task t : tasks) {
            if (t.id.equals(id)) return t;
        }
        return null;
    }

    public synchronized void add(Task t) {
        tasks.add(t);
        save();
    }

    public synchronized void remove(String id) {
        // 全表（含重复 id）一并移除
        for (int i = tasks.size() - 1; i >= 0; i--) {
            if (tasks.get(i).id.equals(id)) tasks.remove(i);
        }
        // If the removed id was current, the first remaining task becomes current, or none when
        // the list is empty.
        if (id != null && id.equals(currentId())) {
            setCurrent(tasks.isEmpty() ? null : tasks.get(0).id);
        }
        save();
    }

    public synchronized void touch() {
        save();
    }

    public String currentId() {
        return pref.getString(KEY_CURRENT, null);
    }

    public void setCurrent(String id) {
        pref.edit().putString(KEY_CURRENT, id).apply();
    }

    /** 返回当前任务；若未设置则取第一条（或 null）。 */
    public Task current() {
        // When the stored id is unset or matches no task, the first task is used and stored, so
        // later calls return the same task.
        Task t = find(currentId());
        if (t == null && !tasks.isEmpty()) {
            t = tasks.get(0);
            setCurrent(t.id);
        }
        return t;
    }

    public int rounds() {
        // Defaults to one round when never set.
        return pref.getInt(KEY_ROUNDS, 1);
    }

    public void setRounds(int r) {
        pref.edit().putInt(KEY_ROUNDS, r).apply();
    }

    public int barX() {
        // -1 means no position has been stored yet.
        return pref.getInt(KEY_BAR_X, -1);
    }

    public int barY() {
        return pref.getInt(KEY_BAR_Y, -1);
    }

    public void setBarPos(int x, int y) {
        pref.edit().putInt(KEY_BAR_X, x).putInt(KEY_BAR_Y, y).apply();
    }

    public SharedPreferences prefs() {
        return pref;
    }

    /** 保活开关，默认开。 */
    private static final String KEY_KEEP_ALIVE = "keep_alive";

    public boolean keepAlive() {
        return pref.getBoolean(KEY_KEEP_ALIVE, true);
    }

    public void setKeepAlive(boolean on) {
        pref.edit().putBoolean(KEY_KEEP_ALIVE, on).apply();
    }

    /** 生成不与现有任务重名的默认名：任务1/任务2…（最多 4 字）。 */
    public synchronized String nextTaskName() {
        // Starts at the count plus one and bumps n on each clash. Candidates are cut to four
        // characters, so n = 100 gives 任务10. After 500 clashes the bare prefix is returned.
        int n = tasks.size() + 1;
        outer:
        for (int attempt = 0; attempt < 500; attempt++) {
            String name = "任务" + n;
            if (name.length() > 4) name = name.substring(0, 4);
            for (Task t : tasks) {
                if (t.name.equals(name)) {
                    n++;
                    continue outer;
                }
            }
            return name;
        }
        return "任务";
    }
}
