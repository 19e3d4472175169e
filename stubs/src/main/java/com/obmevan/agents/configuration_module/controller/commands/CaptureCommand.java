/* Stand-in for the capture agent's capture commands (the real host is not available here): REQUEST_START_CAPTURE,
 * CREATE_LECTURE_TEMPLATE and UPDATE_VIDEO_SEGMENT / DELETE_VIDEO_SEGMENT, from the API or the UI's mediators. */
package com.obmevan.agents.configuration_module.controller.commands;

import com.obmevan.agents.configuration_module.model.proxies.EnvironmentProxy;
import com.obmevan.agents.configuration_module.model.proxies.capture.CaptureSessionProxy;
import com.obmevan.agents.configuration_module.model.proxies.capture.CaptureTemplateProxy;
import com.obmevan.agents.configuration_module.model.proxies.capture.MediaPackageProxy;
import com.obmevan.agents.configuration_module.model.vos.Request;
import com.obmevan.agents.configuration_module.model.vos.capture.CaptureRequest;
import com.obmevan.agents.configuration_module.model.vos.capture.MediaPackage;
import com.obmevan.agents.configuration_module.model.vos.capture.TemplateGraph;
import com.obmevan.agents.configuration_module.model.vos.capture.helpers.MediaPackageHelper;
import com.obmevan.cattura_commons.vos.parsing.Parameters;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.elements.TableOfContents;
import com.obmevan.share.processor.data_provider.elements.Timestamp;
import com.obmevan.share.utils.json.parsing.JSON;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.google.common.base.Strings;
import com.google.common.io.Files;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;

public class CaptureCommand extends SimpleCommand {

    @Override
    public void execute(INotification notification) {
        if (notification.getName().equals("REQUEST_START_CAPTURE")) {
            ((CaptureSessionProxy) getFacade().retrieveProxy(CaptureSessionProxy.NAME)).start((CaptureRequest) notification.getBody());
            return;
        }
        Request request = (Request) notification.getBody();
        try {
            Parameters parameters = request.getParameters();
            switch (notification.getName()) {
                case "CREATE_LECTURE_TEMPLATE":
                    request.set(createTemplate(parameters));
                    break;
                case "UPDATE_VIDEO_SEGMENT":
                    request.set(updateSegment(parameters));
                    break;
                default: // DELETE_VIDEO_SEGMENT
                    request.set(deleteSegment(parameters));
            }
        } catch (Exception failure) {
            request.setException(failure);
        }
    }

    /** Creates the template, or updates the one with this id (blank values keep the old ones); the graph is JSON text,
     *  an object, or read from graphPath (relative to the storage folder). */
    @SuppressWarnings("unchecked")
    private TemplateGraph createTemplate(Parameters parameters) throws Exception {
        CaptureTemplateProxy templates = (CaptureTemplateProxy) getFacade().retrieveProxy(CaptureTemplateProxy.NAME);
        TemplateGraph old = templates.getTemplate(parameters.getString("id", "")).orNull();
        Object graph = parameters.get("graph");
        String graphPath = parameters.getString("graphPath", "");
        if (!graphPath.isEmpty()) {
            File storage = ((EnvironmentProxy) getFacade().retrieveProxy(EnvironmentProxy.NAME)).getStorageDirPath();
            graph = Files.asCharSource(new File(storage, graphPath), StandardCharsets.UTF_8).read();
        }
        Map<String, Object> graphMap = graph instanceof Map ? (Map<String, Object>) graph
                : !Strings.isNullOrEmpty((String) graph) ? JSON.JSON.parse((String) graph, Map.class).getOrRethrow()
                : old != null ? old.getGraph() : new LinkedHashMap<String, Object>();
        return templates.createTemplate(parameters.getString("id", ""),
                value(parameters, "title", old == null ? "" : old.getTitle()),
                value(parameters, "description", old == null ? "" : old.getDescription()), graphMap);
    }

    private static String value(Parameters parameters, String key, String old) {
        String value = parameters.getString(key, "");
        return value.isEmpty() ? old : value;
    }

    /** Puts the entry in place of the source's entry at the timestamp (or adds it); FALSE when the package or entry is unknown. */
    private Object updateSegment(Parameters parameters) {
        MediaPackage mediaPackage = mediaPackage(parameters);
        Object json = parameters.get("entry");
        TableOfContents.Entry entry = new Element.Serializer.Default().elementFromString(new StringMimeType(StringMimeType.FORMAT_TYPE.JSON,
                json instanceof String ? (String) json : JSON.JSON.stringify(json).getOrRethrow()), TableOfContents.Entry.class).orNull();
        if (mediaPackage instanceof MediaPackage.Option || entry == null) {
            return Boolean.FALSE;
        }
        if (parameters.has("sourceId")) {
            entry.setSourceID(parameters.getString("sourceId"));
        }
        if (entry.getTimestamp() == null) {
            entry.setTimestamp(new Timestamp(seconds(parameters), TimeUnit.SECONDS));
        }
        TableOfContents table = new MediaPackageHelper(mediaPackage).getTableOfContents();
        synchronized (table) {
            int at = table.asList().indexOf(find(table, entry.getSourceID(), seconds(parameters)));
            if (at < 0) {
                table.asList().add(entry);
            } else {
                table.asList().set(at, entry);
            }
        }
        return entry;
    }

    /** Removes the source's entry at the timestamp; FALSE when there is none. */
    private Object deleteSegment(Parameters parameters) {
        MediaPackage mediaPackage = mediaPackage(parameters);
        if (mediaPackage instanceof MediaPackage.Option) {
            return Boolean.FALSE;
        }
        TableOfContents table = new MediaPackageHelper(mediaPackage).getTableOfContents();
        synchronized (table) {
            return table.asList().remove(find(table, parameters.getString("sourceId"), seconds(parameters)));
        }
    }

    private MediaPackage mediaPackage(Parameters parameters) {
        return ((MediaPackageProxy) getFacade().retrieveProxy(MediaPackageProxy.NAME)).getMediaPackage(parameters.getString("id"));
    }

    private static long seconds(Parameters parameters) {
        return Double.valueOf(parameters.getString("timestamp")).longValue();
    }

    /** The first of the source's entries at the timestamp, or null. */
    private static TableOfContents.Entry find(TableOfContents table, String sourceId, long seconds) {
        for (TableOfContents.Entry entry : table.asList()) {
            if (Objects.equals(entry.getSourceID(), sourceId) && entry.getTimestamp().getTimestamp().toSeconds() == seconds) {
                return entry;
            }
        }
        return null;
    }
}
