package network

import annotations.Json
import com.google.gson.FieldNamingStrategy
import java.lang.reflect.Field
import java.lang.reflect.Modifier

/**
 * Gives Gson the JSON key of each field from the app's [Json] annotation. Kotlin puts an
 * annotation written on a constructor property onto the constructor parameter, so the parameter
 * at the field's position in the primary constructor is read when the field itself has none.
 * A field without a name keeps its own name.
 */
internal object JsonNameStrategy : FieldNamingStrategy {
    override fun translateName(f: Field): String {
        val json = f.getAnnotation(Json::class.java) ?: constructorAnnotation(f)
        return if (json == null || json.name == "\u0000") f.name else json.name
    }

    private fun constructorAnnotation(f: Field): Json? {
        val fields = f.declaringClass.declaredFields.filter { !Modifier.isStatic(it.modifiers) }
        val types = fields.map { it.type }
        val constructor = f.declaringClass.declaredConstructors
            .firstOrNull { it.parameterTypes.toList() == types } ?: return null
        return constructor.parameterAnnotations[fields.indexOf(f)].filterIsInstance<Json>().firstOrNull()
    }
}
