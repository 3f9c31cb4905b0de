/*
 * Stand-in for the Linac native engine's generated logical-type classes, which cannot be had here.
 * It holds only what NightFury calls: a column's LogicalType and its LogicalTypeId.
 */
package io.zennenex.linac.type;

public final class LinacLogicalTypePB {
    private LinacLogicalTypePB() {
    }

    public enum LogicalTypeId {
        INVALID, BOOLEAN, BYTE, SHORT, INT, LONG, FLOAT, DOUBLE, DATE, DECIMAL64, STRING
    }

    public static final class LogicalType {
        private final LogicalTypeId typeId;

        public LogicalType(LogicalTypeId typeId) {
            this.typeId = typeId;
        }

        public LogicalTypeId getTypeId() {
            return typeId;
        }
    }
}
