// Stand-in for Lightman's Currency's MoneyValue: an amount of money of one chain, counted in base units.
package io.github.lightman314.lightmanscurrency.api.money.value;

public abstract class MoneyValue {
    /** Names the kind of money (type and chain). */
    public abstract String getUniqueName();

    /** The amount in base units. */
    public abstract long getCoreValue();

    public abstract String getChain();

    public boolean isEmpty() {
        return getCoreValue() <= 0;
    }

    /** The amount as players read it. */
    public abstract String getString();
}
