/*
 * Holds one AgentProfile, which may be null, and returns it unchanged.
 */
package com.lanmezo.universal.agent;

public class AgentHolder {
    private final AgentProfile agent;

    AgentHolder(AgentProfile agent) {
        this.agent = agent;
    }

    public AgentProfile getAgent() {
        return agent;
    }
}
