/*
 * Exposes KClass.qualifiedName as a static Java method; it returns null for local or anonymous
 * classes.
 */
package app.scope

import kotlin.reflect.KClass

object QualifiedNames {
    @JvmStatic
    fun qualifiedNameOf(kc: KClass<*>): String? = kc.qualifiedName
}
