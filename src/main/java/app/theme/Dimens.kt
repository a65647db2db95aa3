package app.theme

import androidx.compose.ui.unit.dp

object Dimens {
    val screenPadding = 16.dp
    val horizontalPadding = 16.dp
    val sheetPadding = 20.dp
}

typealias AppDimens = Dimens
typealias Dim = Dimens
