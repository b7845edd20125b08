// Stand-in for Capacitor's bridge (com.getcapacitor), which loads this plug-in in the real app.
package com.getcapacitor;

public enum PermissionState {
    GRANTED,
    /**
     * Capacitor also has PROMPT and PROMPT_WITH_RATIONALE.
     */
    DENIED
}
