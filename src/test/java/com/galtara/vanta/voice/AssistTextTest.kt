package com.galtara.vanta.voice

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AssistTextTest {
    @Test fun `a question about the screen wants it, a plain question doesn't`() {
        assertTrue(wantsScreen("What is on my screen?"))
        assertFalse(wantsScreen("what time is it"))
    }
}
