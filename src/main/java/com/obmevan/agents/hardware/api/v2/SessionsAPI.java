/*
 * Publishes capture sessions as endpoints in the "sessions" group. It does this by annotating
 * public methods with an endpoint, description and verb, then handing this instance to the group.
 * Each method reads the current capture state from the proxy when called and finds sessions by
 * media package ID. Each returns a session state, or null when nothing matches; stop, pause and
 * resume first act on the session.
 */
package com.obmevan.agents.hardware.api.v2;

import com.obmevan.agents.configuration_module.model.proxies.capture.CaptureStateProxy;
import com.obmevan.agents.hardware.api.vos.APIBuilder;
import com.obmevan.agents.hardware.api.vos.annotations.API;
import com.obmevan.agents.hardware.api.vos.version.Version;

import java.util.List;

public class SessionsAPI {

  private final CaptureStateProxy _stateProxy;
  private final APIBuilder _builder;
  private final APIBuilder.APIGroup _group;

  public SessionsAPI(CaptureStateProxy $stateProxy, APIBuilder $builder) {
    _builder = $builder;
    _stateProxy = $stateProxy;

    _group = _builder.group(
      "sessions",
      "Capture Sessions",
      "Methods to view and manage capture sessions.",
      Version.make(2, 0)
    );

    // Runs last, after both fields are assigned, because the annotated methods it receives rely on
    // _stateProxy.
    _group.addMethodsFrom(this);
  }

  @API.Method(
    endpoint = "sessions",
    description = "Returns a list of all currently running sessions.",
    verb = "GET"
  )
  public List<CaptureStateProxy.SessionState> getSessions() {
    // The capture state is fetched on every call, so the list reflects sessions running at that
    // moment.
    return _stateProxy.getCaptureState().getAllSessions();
  }

  @API.Method(
    endpoint = "sessions/{id}",
    description = "Returns the session with the given id.",
    verb = "GET"
  )
  public CaptureStateProxy.SessionState getSessionById(String $id) {
    // The {id} segment is matched as a media package ID; orNull turns no match into a null result.
    return _stateProxy.getCaptureState().getSessionStateForMediaPackageId($id).orNull();
  }

  @API.Method(
    endpoint = "sessions/{id}/stop",
    description = "Stops the session with the given id.",
    verb = "POST"
  )
  public CaptureStateProxy.SessionState stopSession(String $id) {
    CaptureStateProxy.SessionState sessionState = _stateProxy.getCaptureState().getSessionStateForMediaPackageId($id).orNull();

    // An unknown ID returns null without touching any session.
    if (sessionState == null)
      return null;

    sessionState.getSession().stop();

    // Returns the same state object it acted on, read after stop() has returned.
    return sessionState;
  }

  @API.Method(
    endpoint = "sessions/{id}/pause",
    description = "Pauses the session with the given id.",
    verb = "POST"
  )
  public CaptureStateProxy.SessionState pauseSession(String $id) {
    CaptureStateProxy.SessionState sessionState = _stateProxy.getCaptureState().getSessionStateForMediaPackageId($id).orNull();

    if (sessionState == null)
      return null;

    sessionState.getSession().pause();

    return sessionState;
  }

  @API.Method(
    endpoint = "sessions/{id}/resume",
    description = "Resumes the session with the given id.",
    verb = "POST"
  )
  public CaptureStateProxy.SessionState resumeSession(String $id) {
    CaptureStateProxy.SessionState sessionState = _stateProxy.getCaptureState().getSessionStateForMediaPackageId($id).orNull();

    if (sessionState == null)
      return null;

    sessionState.getSession().resume();

    return sessionState;
  }

}
