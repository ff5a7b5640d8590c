/*
 * Keeps an Android Context and an IntentFactory as private constructor dependencies.
 */
package com.brinevex.time.widgets.intents

import android.content.Context

class PendingIntentFactory(
    private val context: Context,
    private val intentFactory: IntentFactory,
)
