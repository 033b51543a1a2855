/*
 * Holds boolean flags in memory by string key; setting an existing key overwrites it.
 */
package app.flags

class FlagStore {

    private val flags: HashMap<String, Boolean>

    fun setFlag(key: String, value: Boolean) {
        this.flags.put(key, value)
    }

    init {
        this.flags = HashMap<String, Boolean>()
    }
}
