/*
 * Declares only a nested enum of category constants; the outer class has no fields or methods.
 */
package io.zennenex.nightfury.linac.file;

public class LinacSerDeType {
    /**
     * Nested enums are implicitly static, so this is used without an outer instance.
     */
    public static enum PrimitiveCategory {
        VOID, BOOLEAN, BYTE, SHORT, INT, LONG, FLOAT, DOUBLE, STRING, DATE, TIME, TIMESTAMP, BINARY, DECIMAL,
        VARCHAR, CHAR, VARCHAR2, INTERVAL_YEAR_MONTH, INTERVAL_DAY_TIME, UNKNOWN, ARRAY, GEO, JSON
    }
}
