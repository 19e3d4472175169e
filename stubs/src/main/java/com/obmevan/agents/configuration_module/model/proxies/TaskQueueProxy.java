/* Stand-in for the capture agent's task queue: queued and running tasks from the host file (the real host is not available here). */
package com.obmevan.agents.configuration_module.model.proxies;

import com.obmevan.agents.configuration_module.HostFile;
import com.obmevan.task_queue.vos.Task;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

public class TaskQueueProxy extends Proxy {

    public static final String NAME = "TaskQueueProxy";

    private final List<Task> _queued = new CopyOnWriteArrayList<>();
    private final List<Task> _running = new CopyOnWriteArrayList<>();

    /** Host file key "tasks": {"queued": [{"id", "title", "mediaPackageId", "created": epoch millis}], "running": [..]}. */
    @SuppressWarnings("unchecked")
    public TaskQueueProxy(HostFile host) {
        super(NAME);
        Map<String, Object> tasks = host.map("tasks");
        read((List<Map<String, Object>>) tasks.get("queued"), _queued);
        read((List<Map<String, Object>>) tasks.get("running"), _running);
    }

    private static void read(List<Map<String, Object>> seed, List<Task> into) {
        for (Map<String, Object> task : seed == null ? Collections.<Map<String, Object>>emptyList() : seed) {
            Number created = (Number) task.getOrDefault("created", System.currentTimeMillis());
            into.add(new Task(String.valueOf(task.get("id")), (String) task.get("title"), (String) task.get("mediaPackageId"),
                    new Date(created.longValue())));
        }
    }

    public List<Task> getQueuedTasks() {
        return _queued;
    }

    public List<Task> getRunningTasks() {
        return _running;
    }

    public Optional<Task> getTaskById(String id) {
        return Stream.concat(_running.stream(), _queued.stream()).filter(task -> task.getId().equals(id)).findFirst();
    }

    /** Removes the task from the queue or stops it; false when it is neither queued nor running. */
    public boolean cancel(Task task) {
        return _queued.remove(task) | _running.remove(task);
    }
}
