package com.example.ebmapapp

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsEveryCircuit() {
        composeRule.onNodeWithText("Select a Circuit").assertIsDisplayed()
        MapRegistry.maps.forEach { composeRule.onNodeWithText(it.name).assertIsDisplayed() }
    }
}
