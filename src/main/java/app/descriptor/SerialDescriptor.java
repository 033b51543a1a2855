/*
 * Describes a serialized type's shape: its serial name, its kind, and its elements, each with a
 * name and a descriptor found by index. By default a descriptor has no annotations and is neither
 * inline nor nullable.
 */
package app.descriptor;

import java.util.List;

import kotlin.collections.CollectionsKt;

import kotlinx.serialization.descriptors.SerialKind;

public interface SerialDescriptor {

    String getSerialName();

    SerialKind getKind();

    int getElementsCount();

    String getElementName(int index);

    default List getAnnotations() {
        return CollectionsKt.emptyList();
    }

    default boolean isInline() {
        return false;
    }

    default boolean isNullable() {
        return false;
    }

    SerialDescriptor getElementDescriptor(int index);
}
