package com.lanmezo.universal.agent;

/**
 * The constructor is package-private, so holders can only be created inside this package.
 */
public class AgentProfileHolder {
    AgentProfileHolder(AgentProfile agentProfile) {
    }
}
