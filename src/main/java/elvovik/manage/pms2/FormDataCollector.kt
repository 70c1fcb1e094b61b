/*
 * Adds each key and value it accepts as a pair to the caller's formData list, in call order.
 */
package elvovik.manage.pms2

import java.util.function.BiConsumer

class FormDataCollector(private val formData: ArrayList<Pair<String, String>>) : BiConsumer<String, String> {
    override fun accept(t: String, u: String) {
        formData.add(t to u)
    }
}
