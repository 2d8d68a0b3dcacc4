/*
 * Runs the real activity against whatever server -Dserver names, reusing launch and waitLoaded so
 * start-up follows the same path as the UI tests.
 */
package com.daltatra.client

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The app's start here, under Robolectric, its host; left out of the test run. It saves the given server,
 * launches MainActivity on a phone-sized screen, waits until loading has ended and prints the screen's texts:
 * mvn test -Dtest=AppLauncher -Dserver=http://127.0.0.1:8090
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AppLauncher {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        launch(System.getProperty("server", "http://127.0.0.1:8090"))
        compose.waitLoaded()
        // Reads the unmerged tree so texts inside merged nodes, such as buttons, print one by one.
        // Each node's Text is a list, hence flatMap.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }.forEach { println(it) }
    }
}
