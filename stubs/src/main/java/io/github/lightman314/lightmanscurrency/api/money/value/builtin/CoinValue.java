// Stand-in for Lightman's Currency's CoinValue: money of a coin chain, c=1, i=10, g=100, e=1000, d=10000, n=100000 base units.
package io.github.lightman314.lightmanscurrency.api.money.value.builtin;

import io.github.lightman314.lightmanscurrency.api.money.value.MoneyValue;

public class CoinValue extends MoneyValue {
    private static final long[] COIN_VALUES = {100000, 10000, 1000, 100, 10, 1};
    private static final String[] COIN_LETTERS = {"n", "d", "e", "g", "i", "c"};

    private final String chain;
    private final long value;

    private CoinValue(String chain, long value) {
        this.chain = chain;
        this.value = value;
    }

    /** The value of the given number of base units of the chain (empty for zero or less). */
    public static CoinValue fromNumber(String chain, long value) {
        return new CoinValue(chain, Math.max(0, value));
    }

    @Override
    public String getUniqueName() {
        return "lightmanscurrency:coins!" + chain;
    }

    @Override
    public long getCoreValue() {
        return value;
    }

    @Override
    public String getChain() {
        return chain;
    }

    /** The coins, greatest first, e.g. 1d5e2g; an empty string for no money. */
    @Override
    public String getString() {
        StringBuilder text = new StringBuilder();
        long left = value;
        for (int i = 0; i < COIN_VALUES.length; i++) {
            long count = left / COIN_VALUES[i];
            left %= COIN_VALUES[i];
            if (count > 0) {
                text.append(count).append(COIN_LETTERS[i]);
            }
        }
        return text.toString();
    }
}
