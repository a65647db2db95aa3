package app.ui3

/** The tabs of the home screen's bottom row: the power screen and the sheets it opens. */
enum class HomeTab(val label: String, val iconRes: Int) {
    HOME("VPN", android.R.drawable.ic_lock_power_off),
    SERVER("Сервер", android.R.drawable.ic_menu_mapmode),
    SETTINGS("Настройки", android.R.drawable.ic_menu_preferences),
    TARIFFS("Тарифы", android.R.drawable.ic_menu_agenda),
}
