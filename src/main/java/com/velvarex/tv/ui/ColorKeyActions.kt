package com.velvarex.tv.ui

/**
 * What the remote's four colour keys (red, green, yellow, blue) do on the shown screen, with the
 * labels it shows for them. The default does nothing and shows no labels.
 */
class ColorKeyActions(
    val red: () -> Unit = {},
    val green: () -> Unit = {},
    val yellow: () -> Unit = {},
    val blue: () -> Unit = {},
    val labels: List<String> = emptyList(),
)
