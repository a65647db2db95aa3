package app.ui3

/** Содержимое колонки: строка [StatusRowContent], текст [title] и бейдж
 *  [VpnToggleContent], цвет фона которого зависит от [highlighted]. */
internal class StatusRowContent2(
    private val timeMs: Long,
    private val title: String,
    private val highlighted: Boolean,
) : (f2.h_2, R.q_2, Int) -> Unit {
    override fun invoke(scope: f2.h_2, composer: R.q_2, changed: Int) {
        val modifier = j2.d_2.a
        W0.d_2.k(
            f2.s_2(modifier), 1,
            Z.b_2.c(1876400062, StatusRowContent(timeMs), composer), composer, 3072,
        )
        W0.e_2.d(f2.m_2(j2.b_2(4f)), composer, 0)
        W.q_2.h(
            title,
            null,
            i2.e_2(
                j2.g_2(timeMs),
                X0.m_2(W0.e_2.J(13)),
                i2.b_2(500), 120
            ), 0, composer, 0
        )
        // gap sets the spacer before the badge and is also passed twice into the badge modifier
        // chain, so changing it alters both.
        val gap = 8f
        W0.e_2.d(f2.m_2(j2.b_2(gap)), composer, 0)
        // Only highlighted picks the badge colour. The same flag is passed to VpnToggleContent.
        val badgeColor = k0.s_2.d(if (highlighted) 4280556090L else 4286331629L)
        val badgeModifier = f2.s_2(modifier)
            .d(Y1.b_2(j2.g_2(badgeColor)))
            .d(a2.z_2(j2.b_2(14f)))
            .d(f2.o_2(f2.n_2(2, 0f), f2.n_2(2, gap), f2.n_2(2, 0f), f2.n_2(2, gap)))
            .d(Z1.b_2(b2.e_2(W0.d_2.I(*arrayOf<Z1.d_2>()))))
        W0.d_2.c(
            badgeModifier, f2.c_2.d,
            Z.b_2.c(-169888200, VpnToggleContent(highlighted), composer), composer, 384, 0
        )
    }
}
