/*
 * Holds two classes and a TypeAdapter, and describes all three in toString.
 */
package app.model2;

final class ExactTypeAdapterFactory implements TypeAdapterFactory {
    final Class adapter;
    final Class rawType;
    final TypeAdapter subtype;

    public final String toString() {
        String obj = this.rawType.getName();
        String obj2 = this.adapter.getName();
        String obj3 = this.subtype.toString();
        // The capacity is the three lengths plus 24, the length of the fixed text: "Factory[type="
        // is 13, "+" is 1, ",adapter=" is 9 and "]" is 1.
        StringBuilder sb = new StringBuilder(obj.length() + 24 + obj2.length() + obj3.length());
        sb.append("Factory[type=");
        sb.append(obj);
        sb.append("+");
        sb.append(obj2);
        sb.append(",adapter=");
        sb.append(obj3);
        sb.append("]");
        return sb.toString();
    }

    ExactTypeAdapterFactory(Class cls, Class cls2, TypeAdapter typeAdapter) {
        this.rawType = cls;
        this.adapter = cls2;
        this.subtype = typeAdapter;
    }
}
