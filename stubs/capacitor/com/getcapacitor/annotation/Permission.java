// Stand-in for Capacitor's bridge (com.getcapacitor), which loads this plug-in in the real app.
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Android permissions asked for together under one alias. */
@Retention(RetentionPolicy.RUNTIME)
public @interface Permission {
    /**
     * Required here, while Capacitor gives both alias and strings defaults.
     */
    String alias();

    String[] strings();
}
