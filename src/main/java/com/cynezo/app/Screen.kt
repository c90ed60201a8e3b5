package com.cynezo.app

/**
 * Les écrans de l'application.
 */
sealed interface Screen {
    data object Filters : Screen

    data object Results : Screen

    /**
     * Unlike Filters and Results, each instance carries the activity it shows.
     */
    data class Detail(val activity: ActivityItem) : Screen
}
