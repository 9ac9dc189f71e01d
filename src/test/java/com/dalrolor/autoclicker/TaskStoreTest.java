/*
 * Checks TaskStore through its public calls: saved task fields survive a reload from
 * click_tasks.json, a file that fails to load is copied to click_tasks.json.bad on the next save,
 * removing the current task moves current to the first task left, and nextTaskName passes over
 * names in use.
 */
package com.dalrolor.autoclicker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class TaskStoreTest extends AppTest {

    @Test public void savedTaskLoadsBackFromItsFile() throws Exception {
        Task t = task("任务1", 10, 20, 30, 40);
        t.loopIntervalMs = 450; t.doubleGapMs = 70; t.tapDurationMs = 50;
        store.add(t);
        freshStore();   // a new process: the store reads click_tasks.json again

        Task back = store.find(t.id);
        assertEquals("任务1", back.name);
        assertEquals(2, back.points.size());
        assertEquals(30, back.points.get(1).x);
        assertEquals(40, back.points.get(1).y);
        assertEquals(450, back.loopIntervalMs);
        assertEquals(70, back.doubleGapMs);
        assertEquals(50, back.tapDurationMs);
    }

    @Test public void aFileThatFailsToLoadIsKeptWhenTheNextTaskIsSaved() throws Exception {
        store.add(task("a"));
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "click_tasks.json");
        // Dropping the last byte truncates the JSON so it no longer loads. The .bad file must then
        // hold exactly these bytes, so the next save must not overwrite them first.
        byte[] cut = Arrays.copyOf(Files.readAllBytes(f.toPath()), (int) f.length() - 1);
        Files.write(f.toPath(), cut);
        freshStore();
        store.add(task("b"));
        assertArrayEquals(cut, Files.readAllBytes(new File(f.getPath() + ".bad").toPath()));
    }

    @Test public void removingTheCurrentTaskMovesCurrentToTheFirstLeft() {
        Task a = task("a"), b = task("b");
        store.add(a); store.add(b);
        store.setCurrent(b.id);
        store.remove(b.id);
        assertEquals(a.id, store.currentId());
        // With no task left, current is expected to be null.
        store.remove(a.id);
        assertNull(store.current());
    }

    @Test public void nextTaskNameSkipsTakenNames() {
        store.add(task("任务2"));
        // With 任务2 taken, the expected next name is 任务3.
        assertEquals("任务3", store.nextTaskName());
    }
}
