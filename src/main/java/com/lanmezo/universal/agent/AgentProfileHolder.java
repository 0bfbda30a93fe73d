/*
 * Wraps an AgentProfile fixed at construction, which only package code can create, and exposes it
 * read-only.
 */
package com.lanmezo.universal.agent;

public class AgentProfileHolder {
    private final AgentProfile agentProfile;

    AgentProfileHolder(AgentProfile agentProfile) {
        this.agentProfile = agentProfile;
    }

    public AgentProfile getAgentProfile() {
        return agentProfile;
    }
}
