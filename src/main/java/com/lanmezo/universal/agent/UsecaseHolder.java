/*
 * Holds a read-only view of a use-case list and keeps null as null.
 */
package com.lanmezo.universal.agent;

import java.util.Collections;
import java.util.List;

public class UsecaseHolder {
    private static final List<Usecase> EMPTY_USECASES = Collections.emptyList();
    private final List<Usecase> usecases;

    /**
     * The unmodifiable wrapper is a view, so later changes to the passed list still show through
     * getUsecases.
     */
    UsecaseHolder(List<Usecase> usecases) {
        if (usecases != null) {
            usecases = Collections.unmodifiableList(usecases);
        }
        this.usecases = usecases;
    }

    public List<Usecase> getUsecases() {
        return usecases;
    }
}
