/*
 * Exposes the task queue as endpoints in the "tasks" group: a paged view of queued tasks alongside
 * all running tasks, lookup of one task, and cancellation. Handlers wrap their parameters in
 * Settings for typed reads with fallbacks and query the task queue proxy. Every JSON body other
 * than a literal null goes through stringify. stringify first reshapes the value with asReturnVal,
 * so tasks carry their class name and an epoch-millisecond creation date, and a mediaPackage field
 * is reduced to its ID.
 */
package com.obmevan.agents.hardware.api.v2;

import com.obmevan.agents.configuration_module.controller.facade.ApplicationFacade;
import com.obmevan.agents.configuration_module.model.proxies.TaskQueueProxy;
import com.obmevan.agents.hardware.api.vos.APIBuilder;
import com.obmevan.agents.hardware.api.vos.Paginator;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.utils.json.parsing.JSON;
import com.obmevan.share.utils.settings.Settings;
import com.obmevan.task_queue.vos.Task;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.puremvc.java.multicore.patterns.facade.Facade;

public class TasksAPI {

  private final JSON _json = new JSON.Default();
  private final ApplicationFacade _facade;
  private final TaskQueueProxy _proxy;
  private final APIBuilder _builder;
  private final APIBuilder.APIGroup _group;
  private final Element.Serializer _serializer = new Element.Serializer.Default();

  public TasksAPI(Facade $facade, TaskQueueProxy $proxy, APIBuilder $builder) {
    _facade = (ApplicationFacade) $facade;
    _builder = $builder;
    _proxy = $proxy;

    _group = _builder.group("tasks", "Tasks", "Methods to work with the task queue.", 2);

    build();
  }

  private void build() {

    /**
     * Returns an object containing the running tasks and a page of the queue with its paging state.
     */
    AtomicReference<APIBuilder.APIMethod> getTasks = new AtomicReference<>();
    // The lambda reads its own APIMethod through the AtomicReference, which is filled once this
    // chain returns and before any request arrives.
    getTasks.set(_group.method("getTasks", "tasks", "Returns a list of tasks currently queued.")
      .param("integer", "page", "Page number", 0)
      .param("integer", "perPage", "Number of tasks per page", 10)
      .verb("GET")
      .handler(($request, $response, $control) -> {
        Settings parameters = new Settings.Default(getTasks.get().getParameters($request));
        // Only queued tasks are paged, with 10 per page when perPage is absent.
        Paginator paginator = new Paginator(_proxy.getQueuedTasks(), parameters.getInteger("perPage").or(10));
        int page = parameters.getInteger("page").or(0);

        // Running tasks are listed in full, and each task is reshaped by asReturnVal before the
        // whole map is stringified.
        $response.header("Content-Type", "application/json")
          .content(stringify(ImmutableMap.builder()
            .put("running", _proxy.getRunningTasks().stream().map(this::asReturnVal).collect(Collectors.toList()))
            .put("queue", ImmutableMap.builder()
              .put("tasks", paginator.getPage(page).stream().map(this::asReturnVal).collect(Collectors.toList()))
              .put("total", paginator.getTotal())
              .put("pages", paginator.getNumPages())
              .put("page", page)
              .build())
            .build()))
          .end();
      }));

    /**
     * Returns the task with the given id.
     */
    AtomicReference<APIBuilder.APIMethod> getTask = new AtomicReference<>();
    getTask.set(_group.method("getTask", "tasks/{id}", "Returns a single task in the queue.")
      .verb("GET")
      .param("string", "id", "The ID of the task you want to get.")
      .handler(($request, $response, $control) -> {
        Settings parameters = new Settings.Default(getTask.get().getParameters($request));

        // Setting the type up front means the 404 reply below is also marked as JSON.
        $response.header("Content-Type", "application/json");

        // An unknown ID makes orElse return null, which leads to the 404 branch.
        Task task = _proxy.getTaskById(parameters.getString("id").get()).orElse(null);

        if (task != null)
          $response.header("Content-Type", "application/json")
            .content(stringify(task))
            .end();
        else
          $response.status(404)
            .content("null")
            .end();
      }));

    /**
     * Cancels a task.
     */
    AtomicReference<APIBuilder.APIMethod> cancelTask = new AtomicReference<>();
    cancelTask.set(_group.method("cancelTask", "tasks/{id}", "Cancel a queued or running task.")
      .verb("DELETE")
      .param("string", "id", "The ID of the task you want to get.")
      .handler(($request, $response, $control) -> {
        Settings parameters = new Settings.Default(cancelTask.get().getParameters($request));

        $response.header("Content-Type", "application/json");

        Task task = _proxy.getTaskById(parameters.getString("id").get()).orElse(null);

        if (task != null) {
          // The proxy's boolean outcome of the cancel is returned as the JSON body.
          boolean result = _proxy.cancel(task);

          $response.header("Content-Type", "application/json")
            .content(stringify(result))
            .end();
        } else
          $response.status(404)
            .content("null")
            .end();
      }));
  }

  // Helpers
  @SuppressWarnings("unchecked")
  private Object asReturnVal(Object $object) {
    // Round-trips the object through JSON text into a mutable map, so fields can be added or
    // removed before the final serialization.
    Map<String, Object> structure = _json
      .parse(_json.stringify($object).getOrRethrow(), Map.class)
      .or(null);

    // When the JSON cannot be read back as a map, the object is returned unchanged.
    if (structure == null)
      return $object;

    if ($object instanceof Task) {
      Task task = (Task)$object;
      // The type is the task's simple class name, and the creation date is replaced with
      // milliseconds since the epoch.
      structure.put("type", task.getClass().getSimpleName());
      structure.put("creationDate", task.getCreationDate().toInstant().toEpochMilli());
    }

    // A nested mediaPackage object is swapped for a mediaPackageId field holding its id, or null
    // when the nested value is null.
    if (structure.containsKey("mediaPackage")) {
      Map<String, Object> mediaPackageData = (Map<String, Object>)structure.get("mediaPackage");
      structure.put("mediaPackageId", mediaPackageData != null ? mediaPackageData.get("id") : null);
      structure.remove("mediaPackage");
    }

    return structure;
  }

  private String stringify(Object $object) {
    // Every value is reshaped by asReturnVal first, so even the top-level response map is
    // round-tripped through JSON before being written.
    return _json.stringify(asReturnVal($object)).getOrRethrow();
  }

}
