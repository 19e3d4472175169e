/* Stand-in for the capture agent's PureMVC facade (the real host is not available here). */
package com.obmevan.agents.configuration_module.controller.facade;

import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.puremvc.java.multicore.interfaces.IMediator;
import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.interfaces.IProxy;
import org.puremvc.java.multicore.patterns.facade.Facade;

public class ApplicationFacade extends Facade {

    private final List<IMediator> _mediators = new CopyOnWriteArrayList<>();
    private final List<Object> _observers = new CopyOnWriteArrayList<>();

    /** Must be constructed for its key before anything asks PureMVC for that core. */
    public ApplicationFacade(String key) {
        super(key);
    }

    /** Mediators in the order they were registered (a mediator registering others in onRegister comes first). */
    public List<IMediator> registeredMediators() {
        return ImmutableList.copyOf(_mediators);
    }

    @Override
    public void registerMediator(IMediator mediator) {
        _mediators.add(mediator);
        super.registerMediator(mediator);
    }

    @Override
    public IMediator removeMediator(String name) {
        IMediator mediator = super.removeMediator(name);
        _mediators.remove(mediator);
        return mediator;
    }

    @Override
    public void registerProxy(IProxy proxy) {
        super.registerProxy(proxy);
        _observers.add(proxy);
    }

    /** Delivers this very notification to the observers (commands, mediators) of its name. */
    public void notifyObservers(INotification notification) {
        view.notifyObservers(notification);
    }

    /** Adds an object (a plug-in) whose Observer.Observes methods receive emitted events. */
    public void addObserver(Object observer) {
        _observers.add(observer);
    }

    /** Plug-ins, proxies and mediators, which may observe events. */
    public List<Object> observers() {
        return ImmutableList.builder().addAll(_observers).addAll(_mediators).build();
    }
}
