/*
 * Hooks a caller hands to the tasks; the tasks shown call only onSaved, after a success.
 */
package com.talvitia.barbersalcedo.callback;

// Generic callback

public interface Callback {

    void onResult(Object result);

    void onSaved();

    void onFinish();

}
