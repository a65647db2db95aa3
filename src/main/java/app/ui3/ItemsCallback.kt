package app.ui3

/** Общая лямбда: при [kind] 0 обращается к элементу [callbacks] по индексу и
 *  возвращает null, иначе вызывает все колбэки списка с тем же аргументом. */
internal class ItemsCallback(
    private val callbacks: List<Any?>,
    private val kind: Int,
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        when (kind) {
            0 -> {
                // Only reads the element. p1 must be a Number within the list bounds.
                callbacks[(p1 as Number).toInt()]
                return null
            }
            else -> {
                for (cb in callbacks) {
                    // Any element that is not a function throws at this cast.
                    @Suppress("UNCHECKED_CAST")
                    (cb as (Any?) -> Unit).invoke(p1)
                }
                return Unit
            }
        }
    }
}
