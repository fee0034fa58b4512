/* Stand-in for the Bukkit server API: how a value is stored in a persistent data container. */
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    PersistentDataType<Byte, Byte> BYTE = new PrimitivePersistentDataType<>(Byte.class);
    PersistentDataType<String, String> STRING = new PrimitivePersistentDataType<>(String.class);

    /**
     * Bukkit also declares getComplexType; this stub reports only the primitive class.
     */
    Class<P> getPrimitiveType();

    P toPrimitive(C complex, PersistentDataAdapterContext context);

    C fromPrimitive(P primitive, PersistentDataAdapterContext context);

    class PrimitivePersistentDataType<P> implements PersistentDataType<P, P> {
        private final Class<P> type;

        protected PrimitivePersistentDataType(Class<P> type) { this.type = type; }

        @Override
        public Class<P> getPrimitiveType() { return type; }

        @Override
        public P toPrimitive(P complex, PersistentDataAdapterContext context) { return complex; }

        @Override
        public P fromPrimitive(P primitive, PersistentDataAdapterContext context) { return primitive; }
    }
}
