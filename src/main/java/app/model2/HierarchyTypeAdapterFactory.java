/*
 * Pairs a base class with a TypeAdapter and describes both in toString.
 */
package app.model2;

final class HierarchyTypeAdapterFactory implements TypeAdapterFactory {
    final TypeAdapter adapter;
    final Class baseType;

    public final String toString() {
        String obj = this.baseType.getName();
        String obj2 = this.adapter.toString();
        // 32 is the length of the fixed text: "Factory[typeHierarchy=" is 22, ",adapter=" is 9 and
        // "]" is 1.
        StringBuilder sb = new StringBuilder(obj.length() + 32 + obj2.length());
        sb.append("Factory[typeHierarchy=");
        sb.append(obj);
        sb.append(",adapter=");
        sb.append(obj2);
        sb.append("]");
        return sb.toString();
    }

    HierarchyTypeAdapterFactory(Class cls, TypeAdapter typeAdapter) {
        this.baseType = cls;
        this.adapter = typeAdapter;
    }
}
