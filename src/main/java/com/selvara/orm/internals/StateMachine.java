/*
 * Keeps a current state string and a table of transitions keyed first by source state and then by
 * event name. Callers declare transitions with addTransition, then feed events to processEvent.
 * processEvent looks up the pair (current state, event), moves to the target state and notifies
 * the transition's handler and the single listener in a fixed order. An event with no transition
 * from the current state is only logged; nothing changes and nothing is thrown. The state, the
 * transition table and the listener are plain fields with no synchronization.
 */
package com.selvara.orm.internals;

import android.util.Log;

import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
*  @class StateMachine
*  @brief         Generic implementation of a very simple state machine.
*/
public class StateMachine
{
    //
    // Public internals
    //
    
    /**
     *  @protocol   StateMachineTransitionHandler
     */
    public interface StateMachineTransitionHandler
    {
        /**
         * Runs inside processEvent after the state has already been set to trgState, so getState()
         * on the passed machine returns trgState here.
         */
        public void handleEvent(StateMachine stateMachine, String srcState, String trgState, String event, Map<String, Object> extra);
    }
    
    /**
     *  @protocol   StateMachineListener
     */
    public interface StateMachineListener
    {
        /**
         * Called after the transition handler has run, with the state already changed;
         * didChangeStateTo follows at once for the same event.
         */
        public void didChangeStateFrom(StateMachine stateMachine, String srcState, String event, Map<String, Object> extra);
        /**
         * Called before the state changes, so getState() still returns the source state at this
         * point.
         */
        public void willChangeStateTo(StateMachine stateMachine, String trgState, String event, Map<String, Object> extra);
        public void didChangeStateTo(StateMachine stateMachine, String trgState, String event, Map<String, Object> extra);
    }
    
    /**
     *  @class  StateMachineTransition
     */
    class StateMachineTransition
    {
        private String                      srcState            = null;
        private String                      trgState            = null;
        private String                      event               = null;
        private StateMachineTransitionHandler handler            = null;
        
        /**
         * Fixed once built; addTransition rejects null states and events before creating one,
         * while the handler may be null.
         */
        public StateMachineTransition(String srcState, String trgState, String event, StateMachineTransitionHandler handler)
        {
            super();
            
            this.srcState   = srcState;
            this.trgState   = trgState;
            this.event      = event;
            this.handler    = handler;
        }
        
        public final String getSrcState()
        {
            return srcState;
        }
        
        public final String getTrgState()
        {
            return trgState;
        }
        
        public final String getEvent()
        {
            return event;
        }
        
        public final StateMachineTransitionHandler getHandler()
        {
            return handler;
        }
    }
    
    /**
    *  @property   listener
    */
    private StateMachineListener        listener        = null;
    
    /**
     *  @property   state
     */
    private String                      state           = null;
    
    /**
     *  @property   transitions
     */
    private final Map<String, Map<String, StateMachineTransition>>  transitions = new HashMap<String, Map<String, StateMachineTransition>>();
    
    //
    // Constructors and Destructor
    //
    /**
     *  @method     public StateMachine(String initialState)
     *  @brief      Create a new state machine with the specified initial state.
     */
    public StateMachine(String initialState)
    {
        super();
        
        state   = initialState;
    }
    
    //
    // Public interface
    //
    /**
     *  @method     public void processEvent(String event, Map<String, Object> extra)
     *  @brief      Send the specified event to the state machine, which will fire
     *              the associated transition (if any).
     */
    public void processEvent(String event, Map<String, Object> extra)
    {
        // Two lookups: first the map of transitions leaving the current state, then the entry for
        // this event; a miss at either step leaves transition null. A null current state also
        // finds nothing, because addTransition never stores a null key.
        StateMachineTransition      transition  = null;
        
        Map<String, StateMachineTransition> transitionsFromCurrentState = transitions.get(state);
        
        if(transitionsFromCurrentState != null)
        {
            transition  = transitionsFromCurrentState.get(event);
        }
        
        // Example: with only idle -[start]-> running declared, processEvent("start", x) while in
        // state running finds no entry, so it just logs and the state stays running.
        if(transition == null)
        {
            Log.d(getClass().getName(), "statemachine: no transition from state '" + state + "' with event '" + event + "'");
        }
        else
        {
            // The order is fixed: willChangeStateTo, state update, handler, didChangeStateFrom,
            // didChangeStateTo; the same extra map is passed unchanged to each.
            if(listener != null) {
                listener.willChangeStateTo(this, transition.getTrgState(), transition.getEvent(), extra);
            }
            
            Log.d(getClass().getName(), String.format(Locale.ENGLISH, "statemachine: %s -[%s]-> %s", transition.getSrcState(), transition.getEvent(), transition.getTrgState()));
            
            // Updated before the handler runs, so a handler that calls processEvent again starts
            // from the target state.
            state   = transition.getTrgState();
            
            if(transition.getHandler() != null) {
                transition.getHandler().handleEvent(this, transition.getSrcState(), transition.getTrgState(), transition.getEvent(), extra);
            }
            
            if(listener != null) {
                listener.didChangeStateFrom(this, transition.getSrcState(), transition.getEvent(), extra);
                listener.didChangeStateTo(this, transition.getTrgState(), transition.getEvent(), extra);
            }
        }
    }
    
    /**
     *  @method     public void addTransition(String srcState, String trgState, String event, StateMachineTransitionHandler handler)
     *  @brief      Declare a new transition for the state machine
     */
    public void addTransition(String srcState, String trgState, String event, StateMachineTransitionHandler handler)
    {
        // Each (source state, event) pair may own at most one transition; the same event may lead
        // elsewhere from other states, and target states are never checked against any list.
        Map<String, StateMachineTransition>         transitionsFromState        = null;
        StateMachineTransition                      transition                  = null;
        
        if(srcState == null)
        {
            throw new InvalidParameterException("srcState");
        }
        
        if(trgState == null)
        {
            throw new InvalidParameterException("trgState");
        }
        
        if(event == null)
        {
            throw new InvalidParameterException("event");
        }
        
        // Add a new transition
        transitionsFromState    = transitions.get(srcState);
        
        // A new inner map is stored only at the end, after the duplicate check, so a rejected call
        // leaves the table unchanged.
        if(transitionsFromState == null)
        {
            transitionsFromState    = new HashMap<String, StateMachine.StateMachineTransition>();
        }
        
        transition              = transitionsFromState.get(event);
        
        if(transition != null)
        {
            // Example: declaring idle -[start]-> running and then idle -[start]-> stopped throws
            // here on the second call.
            throw new RuntimeException("Transition already registered for src state '" + srcState + "' and event '" + event + "'");
        }
        
        transition  = new StateMachineTransition(srcState, trgState, event, handler);
        
        transitionsFromState.put(event, transition);
        // Needed for a freshly created inner map; for an existing one it just stores the same map
        // again.
        transitions.put(srcState, transitionsFromState);
    }
    
    /**
     *  @method     public final void setListener(StateMachineListener listener)
     *  @brief      Set the listener that get notified of certain events.
     */
    public final void setListener(StateMachineListener listener)
    {
        // Only one listener is kept; a new call replaces the previous one, and null turns
        // notifications off.
        this.listener   = listener;
    }
    
    /**
     *  @method     public final String getState()
     *  @brief      Get the current state of the state machine
     */
    public final String getState()
    {
        return state;
    }
}
