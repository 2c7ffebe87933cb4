// Stand-in for Lightman's Currency's bank account: stored money with deposits and withdrawals, saved with its owner's data.
package io.github.lightman314.lightmanscurrency.api.money.bank;

import io.github.lightman314.lightmanscurrency.api.money.value.MoneyStorage;
import io.github.lightman314.lightmanscurrency.api.money.value.MoneyValue;
import io.github.lightman314.lightmanscurrency.api.money.value.builtin.CoinValue;

import net.minecraft.world.level.saveddata.SavedData;

public class BankAccount {
    private final MoneyStorage storedMoney = new MoneyStorage();
    private final SavedData owner;

    public BankAccount(SavedData owner) {
        this.owner = owner;
    }

    public MoneyStorage getStoredMoney() {
        return storedMoney;
    }

    /** Takes the amount, or all the account holds of its chain when that is less, and returns what was taken. */
    public MoneyValue withdrawMoney(MoneyValue amount) {
        MoneyValue taken = CoinValue.fromNumber(amount.getChain(), Math.min(amount.getCoreValue(), storedMoney.valueOf(amount.getChain())));
        if (!taken.isEmpty()) {
            storedMoney.removeValue(taken);
            setDirty();
        }
        return taken;
    }

    public void depositMoney(MoneyValue amount) {
        storedMoney.addValue(amount);
        setDirty();
    }

    public void setDirty() {
        owner.setDirty();
    }
}
