/*
 * Represents a variable-length character type with a length from 1 to 65535. It prints as
 * VARCHAR(n) and equals another VARCHAR only when the lengths match.
 */
package com.aliyun.odps.compiler.type;

public final class VarCharType extends AbstractCharType {

    public static final long MAX_LENGTH = 65535;

    /**
     * Shared instance with the largest allowed length.
     */
    public static final VarCharType VAR_CHAR_MAX = new VarCharType(65535);

    public VarCharType(long length) {
        super(length);
        // Assertions run only when enabled in the JVM, so by default this range check does not
        // run.
        assert length > 0 && length <= MAX_LENGTH;
    }

    @Override
    public long getLength() {
        return length;
    }

    @Override
    public long getMaxLength() {
        return MAX_LENGTH;
    }

    @Override
    public String getName() {
        return "VARCHAR";
    }

    @Override
    public String toString() {
        return getName() + '(' + length + ')';
    }

    @Override
    public <R, P> R accept(TypeVisitor<R, P> v, P p) {
        return v.visit(this, p);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        VarCharType that = (VarCharType) o;

        return length == that.length;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit length into an int the way Long.hashCode does, by XORing its high and
        // low halves. Any length up to 65535 hashes to itself.
        return (int) (length ^ (length >>> 32));
    }
}
