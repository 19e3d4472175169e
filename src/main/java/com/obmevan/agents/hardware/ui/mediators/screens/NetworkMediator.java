/*
 * Backs the "Network" view. testNetwork reruns the check on the environment proxy's network
 * watcher and returns a snapshot of the results as an ordered map. handleNotification turns a
 * configuration request into a CONFIGURE_NETWORK_SETTINGS reply. Each missing value is replaced by
 * a question-mark placeholder shaped like the field it fills.
 */
package com.obmevan.agents.hardware.ui.mediators.screens;

import com.obmevan.agents.configuration_module.model.proxies.EnvironmentProxy;
import com.obmevan.agents.configuration_module.model.vos.watchers.NetworkStatusWatcher;
import com.obmevan.agents.hardware.ui.annotations.Property;
import com.obmevan.agents.hardware.ui.annotations.View;
import com.obmevan.agents.hardware.ui.mediators.abstracts.WebMediator;
import com.obmevan.agents.hardware.ui.services.ServerSideEventsService;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.puremvc.java.multicore.interfaces.INotification;

@View("Network")
public class NetworkMediator extends WebMediator {
    public static final String NAME = NetworkMediator.class.getSimpleName();

    public NetworkMediator(Object viewComponent, ServerSideEventsService $eventService) {
        super(NetworkMediator.NAME, viewComponent, $eventService);
    }


    @Property
    @SuppressWarnings("unused")
    public Map<String, Object> testNetwork() {
        // The proxy is looked up from the facade on each call rather than cached, so the latest
        // registered EnvironmentProxy is always used.
        final EnvironmentProxy statusProxy = (EnvironmentProxy) this.getFacade().retrieveProxy(EnvironmentProxy.NAME);
        final NetworkStatusWatcher networkWatcher = statusProxy.getNetworkStatusWatcher();

        // networkCheck runs before the getters, so the map reflects a fresh check rather than
        // values left from an earlier one.
        networkWatcher.networkCheck();

        // ImmutableMap.Builder throws NullPointerException on a null value, so each string field
        // is wrapped in firstNonNull. The built map keeps the insertion order internet, globalIP,
        // networkType, localIP, subnet, gateway, mac.
        return ImmutableMap.<String, Object>builder()
                           .put("internet", networkWatcher.hasInternet())
                           .put("globalIP", MoreObjects.firstNonNull(networkWatcher.getGlobalIP(), "???.???.???.???"))
                           .put("networkType", MoreObjects.firstNonNull(networkWatcher.getNetworkType(), "?????"))
                           .put("localIP", MoreObjects.firstNonNull(networkWatcher.getLocalIP(), "???.???.???.???"))
                           .put("subnet", MoreObjects.firstNonNull(networkWatcher.getSubnet(), "???.???.???.???"))
                           .put("gateway", MoreObjects.firstNonNull(networkWatcher.getGateway(), "???.???.???.???"))
                           .put("mac", MoreObjects.firstNonNull(networkWatcher.getMACAddress(), "??:??:??:??:??:??"))
                           .build();

    }

    @SuppressWarnings("EmptyMethod")
    public void onRegister() {
        this.getFacade();
    }

    @SuppressWarnings("EmptyMethod")
    public void onRemove() {
        this.getFacade();
    }

    @Override
    public String[] listNotificationInterests() {
        return new String[]{
                "CONFIGURE_NETWORK_REQUEST"
        };
    }

    @Override
    public void handleNotification(INotification $notification) {
        // The name comparison ignores case. The request body is passed on unchanged as the body of
        // the reply.
        if ($notification.getName().equalsIgnoreCase("CONFIGURE_NETWORK_REQUEST")) {
            this.replyToNotification($notification, "CONFIGURE_NETWORK_SETTINGS", $notification.getBody());
        }
    }
}
