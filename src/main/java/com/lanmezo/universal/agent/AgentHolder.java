package com.lanmezo.universal.agent;

public class AgentHolder {
    /**
     * The profile argument is not stored, so instances carry no state.
     */
    AgentHolder(AgentProfile agent) {
    }
}
