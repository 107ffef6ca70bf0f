/*
 * Instrumentation test harness that starts a plain Application; it defines no test methods.
 */
package com.zalteto.remotecomputer;

import android.app.Application;
import android.test.ApplicationTestCase;

public class ApplicationTest extends ApplicationTestCase<Application> {
    public ApplicationTest() {
        super(Application.class);
    }
}
