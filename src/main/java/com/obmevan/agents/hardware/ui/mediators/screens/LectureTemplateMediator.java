/*
 * Backs the lecture template management view: it reads templates and the option history from their
 * proxies, deletes templates through notifications and removes single history entries. Template
 * deletion sends one DELETE_LECTURE_TEMPLATE request per ID and waits on each, then sends
 * REFRESH_LECTURE_TEMPLATES_REQUEST, which handleNotification answers by broadcasting the current
 * template list. Other template and history requests are renamed and passed back with their bodies
 * through the inherited reply routing.
 */
package com.obmevan.agents.hardware.ui.mediators.screens;

import com.obmevan.agents.configuration_module.controller.facade.ApplicationFacade;
import com.obmevan.agents.configuration_module.model.proxies.LectureTemplateOptionHistoryProxy;
import com.obmevan.agents.configuration_module.model.proxies.capture.CaptureTemplateProxy;
import com.obmevan.agents.configuration_module.model.vos.Request;
import com.obmevan.agents.configuration_module.model.vos.capture.LectureTemplateOptionHistoryInstance;
import com.obmevan.agents.configuration_module.model.vos.capture.TemplateGraph;
import com.obmevan.agents.hardware.ui.annotations.Property;
import com.obmevan.agents.hardware.ui.annotations.Session;
import com.obmevan.agents.hardware.ui.annotations.View;
import com.obmevan.agents.hardware.ui.mediators.abstracts.WebMediator;
import com.obmevan.agents.hardware.ui.services.ServerSideEventsService;
import com.obmevan.agents.hardware.web.proxies.UserSessionProxy;
import com.obmevan.cattura_commons.vos.parsing.Parameters;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.puremvc.java.multicore.interfaces.INotification;

@View("ManageLectureTemplates")
public class LectureTemplateMediator extends WebMediator {

    @Property public static final String NAME = LectureTemplateMediator.class.getSimpleName();

    public LectureTemplateMediator(Object $viewComponent, ServerSideEventsService $eventService) {
        super(NAME, $viewComponent, $eventService);
    }

    @Property public List<TemplateGraph> getLectureTemplates() {
        ApplicationFacade facade = (ApplicationFacade) getFacade();
        CaptureTemplateProxy proxy = (CaptureTemplateProxy)facade.retrieveProxy(CaptureTemplateProxy.NAME);

        return proxy.getTemplates();
    }

    /**
     * Runs in sequence and blocks on each Request before sending the next; the user is taken from
     * the session argument.
     */
    @Property public int deleteTemplates(@Session UserSessionProxy.Session $session, List<String> $ids) throws Exception {
        int count = 0;
        for(String id : $ids) {
            // Each ID travels as a single id=<value> parameter, for example id=7 for ID 7.
            Request request = new Request($session.getUser(), new Parameters(new String[]{"id=" + id}));
            sendNotification("DELETE_LECTURE_TEMPLATE", request);
            try {
                // The comparison is by reference, so any result other than the Boolean.FALSE
                // instance is counted, null included. For example, results true, false and true
                // for three IDs give 2.
                if (request.get() != Boolean.FALSE) count++;
            } catch (InterruptedException $exception) {
                // An interrupted wait is reported through HANDLE_EXCEPTION; that ID is not counted
                // and the loop carries on.
                sendNotification("HANDLE_EXCEPTION", $exception);
            } catch (ExecutionException $exception) {
                // The cause of a failed request is rethrown, which ends the loop, so later IDs are
                // skipped and no refresh is sent.
                throw (Exception)$exception.getCause();
            }
        }

        sendNotification("REFRESH_LECTURE_TEMPLATES_REQUEST");
        return count;
    }

    @Property public TemplateGraph getLectureTemplate(String $id) {
        ApplicationFacade facade = (ApplicationFacade) getFacade();
        CaptureTemplateProxy proxy = (CaptureTemplateProxy)facade.retrieveProxy(CaptureTemplateProxy.NAME);

        // Returns null when the proxy has no template for the ID.
        return proxy.getTemplate($id).orNull();
    }

    @Property public boolean deleteOptionsHistoryInstance(String $key, long $time) {
        ApplicationFacade facade = (ApplicationFacade) getFacade();
        LectureTemplateOptionHistoryProxy proxy = (LectureTemplateOptionHistoryProxy)facade.retrieveProxy(LectureTemplateOptionHistoryProxy.NAME);

        LectureTemplateOptionHistoryInstance history = proxy.getHistoryInstanceForKeyAndTime($key, $time);
        // True only when an entry for this key and time was found and passed to
        // deleteHistoryInstance.
        if(history != null) {
            proxy.deleteHistoryInstance(history);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the proxy's history map directly.
     */
    @Property public Map<String, List<LectureTemplateOptionHistoryInstance>> getLectureTemplateOptionHistory() {
        LectureTemplateOptionHistoryProxy optionHistoryProxy = (LectureTemplateOptionHistoryProxy)getFacade().retrieveProxy(LectureTemplateOptionHistoryProxy.NAME);

        return optionHistoryProxy.getHistory();
    }

    @Override
    public String[] listNotificationInterests() {
        return new String[] {
                "REFRESH_LECTURE_TEMPLATES_REQUEST",
                "REFRESH_TEMPLATE_OPTIONS_HISTORY_REQUEST",
                "DELETE_TEMPLATE_OPTIONS_HISTORY_REQUEST",
                "CREATE_LECTURE_TEMPLATE_REQUEST",
                "DELETE_LECTURE_TEMPLATE_REQUEST",
                "UPDATE_LECTURE_TEMPLATE_REQUEST",
                "VALIDATE_PUBLISHER_OPTIONS_REQUEST"
        };
    }

    @Override
    public void handleNotification(INotification $notification) {
        // Both proxies are looked up on every notification, even for branches that use neither.
        ApplicationFacade facade = (ApplicationFacade) getFacade();
        CaptureTemplateProxy proxy = (CaptureTemplateProxy)facade.retrieveProxy(CaptureTemplateProxy.NAME);
        LectureTemplateOptionHistoryProxy optionHistoryProxy = (LectureTemplateOptionHistoryProxy)facade.retrieveProxy(LectureTemplateOptionHistoryProxy.NAME);

        // Names are matched ignoring case. Refresh requests get plain facade notifications with no
        // client address, while the other requests keep the sender's address or session by going
        // through replyToNotification.
        if($notification.getName().equalsIgnoreCase("REFRESH_LECTURE_TEMPLATES_REQUEST")) {
            List<TemplateGraph> lectureTemplates = proxy.getTemplates();
            facade.sendNotification("REFRESH_LECTURE_TEMPLATES_RESPONSE", lectureTemplates);
        } else if($notification.getName().equalsIgnoreCase("REFRESH_TEMPLATE_OPTIONS_HISTORY_REQUEST")) {
            facade.sendNotification("REFRESH_TEMPLATE_OPTIONS_HISTORY_RESPONSE", optionHistoryProxy.getHistory());
        } else if($notification.getName().equalsIgnoreCase("DELETE_TEMPLATE_OPTIONS_HISTORY_REQUEST")) {
            replyToNotification($notification, "DELETE_LECTURE_TEMPLATE_HISTORY", $notification.getBody());
        } else if($notification.getName().equalsIgnoreCase("UPDATE_LECTURE_TEMPLATE_REQUEST")) {
            replyToNotification($notification, "UPDATE_LECTURE_TEMPLATE", $notification.getBody());
        } else if($notification.getName().equalsIgnoreCase("CREATE_LECTURE_TEMPLATE_REQUEST")) {
            replyToNotification($notification, "CREATE_LECTURE_TEMPLATE", $notification.getBody());
        } else if($notification.getName().equalsIgnoreCase("DELETE_LECTURE_TEMPLATE_REQUEST")) {
            replyToNotification($notification, "DELETE_LECTURE_TEMPLATE", $notification.getBody());
        } else if($notification.getName().equalsIgnoreCase("VALIDATE_PUBLISHER_OPTIONS_REQUEST")) {
            replyToNotification($notification, "VERIFY_PUBLISHER_CONFIG", $notification.getBody());
        }
    }
}
