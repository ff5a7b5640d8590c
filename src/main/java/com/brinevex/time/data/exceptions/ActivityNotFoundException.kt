package com.brinevex.time.data.exceptions

/**
 * The activity that a widget is bound to is not in the activity list.
 */
class ActivityNotFoundException : RuntimeException()
