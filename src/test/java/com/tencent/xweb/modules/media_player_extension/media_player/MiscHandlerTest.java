/*
 * Checks MiscHandler's answers in three cases: with no delegate, with a bridge over Host.Misc, and
 * with a bridge over an object lacking the methods. MiscHandler is static, so each test sets its
 * own delegate first, and the tests do not depend on their order.
 */
package com.tencent.xweb.modules.media_player_extension.media_player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MiscHandlerTest {
    @Test
    public void withoutDelegateReportingIsOffAndPlaceholdersAnswer() {
        // With no delegate, reporting is off and fixed placeholder strings are returned.
        MiscHandler.setDelegate(null);
        assertFalse(MiscHandler.needToReportErrorInfo());
        assertEquals("InvalidURL", MiscHandler.getFocusedViewURL());
        assertEquals("InvalidVersion", MiscHandler.getRuntimeVersion());
    }

    @Test
    public void bridgeAnswersWithTheWrappersMethods() {
        MiscHandler.setDelegate(new MediaPlayerExtensionMiscDelegateBridge(new Host.Misc()));
        assertTrue(MiscHandler.needToReportErrorInfo());
        assertEquals("https://page/a,b", MiscHandler.getFocusedViewURL());
        assertEquals("v1", MiscHandler.getRuntimeVersion());
    }

    @Test
    public void bridgeOverWrapperWithoutTheMethodsAnswersFalseAndNull() {
        // A bridge over a bare Object finds none of the methods and answers false and null, not
        // the placeholders used when there is no delegate.
        MiscHandler.setDelegate(new MediaPlayerExtensionMiscDelegateBridge(new Object()));
        assertFalse(MiscHandler.needToReportErrorInfo());
        assertNull(MiscHandler.getFocusedViewURL());
        assertNull(MiscHandler.getRuntimeVersion());
    }
}
