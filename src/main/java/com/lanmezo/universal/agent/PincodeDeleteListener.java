/*
 * Callbacks for deleting a pincode, matching AgentApi.deletePincode, which returns no body. Both
 * call types are therefore typed Void, and only the success type is given a call state.
 */
package com.lanmezo.universal.agent;

import com.lanmezo.universal.api.ApiCall;

public interface PincodeDeleteListener {
    void onSuccess(PincodeDeleteSuccess success);

    void onFailure(PincodeDeleteCall call);

    class PincodeDeleteCall extends ApiCall<Void> {
        protected PincodeDeleteCall(Code code) {
        }
    }

    class PincodeDeleteSuccess extends ApiCall<Void> {
        protected PincodeDeleteSuccess(CallState<Void> state, Code code) {
            super(state);
        }
    }
}
